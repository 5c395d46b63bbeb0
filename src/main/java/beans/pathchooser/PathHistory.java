/*
 * Keeps a most-recent-first list of paths for a PathChooser, stored through the application's
 * LocalStorage in a file named from key. Loading in the constructor restores the list and pushes
 * its newest entry into the chooser; pressing the button pops up the entries, and picking one sets
 * the chooser's text. savePath only updates the list in memory, so save must be called for it to
 * persist.
 */
package beans.pathchooser;

import beans.PathChooser;

import com.google.common.collect.Lists;

import common.base.util.Log;
import common.swing.Resources;
import common.swing.util.Swing;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jdesktop.application.Application;
import org.jdesktop.application.LocalStorage;

import common.base.util.StringUtils;

public class PathHistory
{
	private String key;

	private PathChooser pathChooser;

	private JButton button = new JButton();

	private List<String> history;

	private JPopupMenu historyMenu = new JPopupMenu();

	private static final String PATH_HISTORY_FILENAME_SUFFIX = "PathHistory.xml";

	private static final int MAX_ITEM_COUNT = 12;

	public PathHistory(String key, final PathChooser pathChooser)
	{
		this.key = key;
		this.pathChooser = pathChooser;
		load();

		button.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				showHistory(e);
			}
		});

		button.setName("button");
		Resources.injectComponents(PathHistory.class, button);

		Swing.clipNoMargin(button, pathChooser);
	}

	private void showHistory(MouseEvent e)
	{
		// An empty history shows no menu; otherwise the menu is rebuilt on each press so it
		// reflects the latest savePath.
		if (history.isEmpty()) return;

		historyMenu.removeAll();

		for (final String path : history)
		{
			JMenuItem item = new JMenuItem(new AbstractAction(path)
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					pathChooser.setText(path);
				}
			});
			historyMenu.add(item);
		}

		Swing.showMenu(historyMenu, e);
	}

	private String getFilename()
	{
		// Distinct keys give distinct files, so separate choosers keep separate histories.
		return key + PATH_HISTORY_FILENAME_SUFFIX;
	}

	@SuppressWarnings("unchecked")
	public void save()
	{
		LocalStorage ls = Application.getInstance().getContext().getLocalStorage();
		try
		{
			ls.save(history, getFilename());
		}
		catch (IOException e)
		{
			Log.write("Path history saving error.", e);
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private void load()
	{
		LocalStorage ls = Application.getInstance().getContext().getLocalStorage();
		try
		{
			history = (List<String>) ls.load(getFilename());
		}
		catch (IOException e)
		{
			Log.write("Path history loading error.", e);
			e.printStackTrace();
		}
		// A null result or a failed load leaves history null, which becomes an empty list.
		if (history == null)
		{
			history = Lists.newArrayList();
		}
		if (history.size() > 0)
		{
			pathChooser.setPath(history.get(0));
			pathChooser.firePathChanged(history.get(0));
		}
	}

	public JButton getButton()
	{
		return button;
	}

	public void savePath()
	{
		String path = pathChooser.getText();
		if (StringUtils.isEmpty(path)) return;

		// An existing entry is moved to the front instead of duplicated: [a, b, c] with b gives
		// [b, a, c]; past 12 entries the oldest, at the end, is dropped.
		if (history.contains(path))
		{
			history.remove(path);
		}
		history.add(0, path);
		if (history.size() > MAX_ITEM_COUNT)
		{
			history.remove(history.size() - 1);
		}
	}

}
