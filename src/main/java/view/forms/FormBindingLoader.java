/*
 * Forms XML read here (/<module>/config/<module>_forms.xml, UTF-8):
 *
 * <forms>
 *   <form name="customers" mode="catalog" class="customer.CustomerCatalogForm"/>
 *   <form name="customers" mode="form" class="customer.CustomerForm"
 *         interface="sdi" single-instance="true"/>
 * </forms>
 *
 * name: the object name forms are opened with; mode: "form" (default) or "catalog"; class: the
 * form class, loaded when the form is first opened; interface (optional): "sdi" opens a dialog
 * window, any other value a tab; single-instance (optional, default false): an open form is
 * reused.
 */
package view.forms;

import common.db.schema.util.XML;

import config.Schema;

import forms.FormInfo;
import forms.FormManager;
import forms.FormMode;

import java.io.InputStream;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Registers the form classes of a module with FormManager.
 */
public class FormBindingLoader {

  private final String path;

  public FormBindingLoader(String path) {
    this.path = path;
  }

  /**
   * A missing resource registers nothing.
   */
  public void load(FormManager formManager) {
    InputStream in = Schema.class.getResourceAsStream(path);
    Document doc = in == null ? null : XML.parse(in);
    if (doc == null)
      return;
    for (Element form : XML.children("form", doc.getRootElement())) {
      FormMode mode = "catalog".equalsIgnoreCase(XML.attr("mode", form)) ? FormMode.CATALOG : FormMode.FORM;
      FormInfo info = new FormInfo(XML.attr("class", form));
      info.setIntf(XML.attr("interface", form));
      info.setSingleInstance(Boolean.parseBoolean(XML.attr("single-instance", form)));
      formManager.addCustomForm(XML.attr("name", form), mode, info);
    }
  }
}
