/*
 * A form that shows the schema tree passed in under "model" and returns the chosen node's path.
 * Pressing OK or double-clicking the tree calls selectPath. selectPath fires an "object_tree"
 * close event carrying the path as "result" on a cloned context, then closes. Cancel only closes.
 * ExpressionPane opens this form and receives the path through that event.
 */
package beans.expr;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import core.forms.Form;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class ObjectTreeForm extends Form {

	JTree tree = new JTree();
	JButton OKButton = new JButton("   OK   ");
	JButton cancelButton = new JButton("Отмена");

	public ObjectTreeForm() {
		setTitle("Выбор поля");

		OKButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectPath();
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click picks the selected node without pressing OK.
				if (e.getClickCount() > 1)
					selectPath();
			}
		});
	}

	@Override
	public void createForm() {
		// The model must already be in the context; it is placed on the tree before the base
		// builds the panel.
		tree.setModel((TreeModel) formContext.consumeParam("model"));
		super.createForm();
	}

	@Override
	public int getMinWidth() {
		return 400;
	}

	@Override
	public int getMinHeight() {
		return 300;
	}

	@Override
	protected JPanel build() {
		PanelBuilder pb = new PanelBuilder(new FormLayout("fill:default:grow", "fill:default:grow, 7dlu, pref"));
		pb.setDefaultDialogBorder();

		pb.add(new JScrollPane(tree), cc.xy(1, 1));

		ButtonBarBuilder bbb = new ButtonBarBuilder();
		bbb.addGlue();
		bbb.addGridded(OKButton);
		bbb.addRelatedGap();
		bbb.addGridded(cancelButton);
		pb.add(bbb.getPanel(), cc.xy(1, 3));

		return pb.getPanel();
	}

	@Override
	public String getObjectName() {
		return "object_tree";
	}

	private void selectPath() {
		// With nothing selected, the form closes and sends no result.
		if (tree.getLastSelectedPathComponent() != null) {
			TreeNode node = (TreeNode) tree.getLastSelectedPathComponent();
			String path = node.path;
			// An object node without children stands for the object itself, so its name field is
			// used when present. For example, path "client" becomes "client.name".
			if (node instanceof ObjectTreeNode && ((ObjectTreeNode) node).getChildCount() == 0
					&& ((ObjectTreeNode) node).objectSchema.hasFieldByPath("name"))
				path += ".name";
			FormContext fc = formContext.clone();
			fc.setParam("result", path);
			FormManager.self.fireFormClosed(new FormClosedEvent("object_tree", FormMode.FORM, 0, null, fc));
		}
		close();
	}
}
