/*
 * Dialog that lets the user pick a path from a tree rooted at FileNode.superRoot: a FileTreeTable
 * in FILE mode, a FileTree in the directory modes. setMode and setFileFilter must come before the
 * first init or display, because prepare builds the tree and layout only once, guarded by built.
 * Each init then expands and selects the deepest node matching selectedPath, and select hands the
 * chosen node's path to the listener before hiding the dialog.
 */
package beans.pathchooser;

import com.google.common.collect.Lists;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import common.swing.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileFilter;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class FileTreeWindow extends JDialog
{
	private FileTreeTable fileTree;

	private FileTree dirTree;

	private JButton selectButton = new JButton();

	private JButton closeButton = new JButton();

	private PathChooserMode mode = PathChooserMode.FILE;

	private File selectedPath = FileNode.superRoot;

	private boolean built;

	private JScrollPane scrollPane;

	private PathSelectListener listener;

	private FileFilter fileFilter;

	public FileTreeWindow(Component owner)
	{
		// The dialog is owned by the window containing owner, or has no owner when owner is null.
		super(owner != null ? SwingUtilities.getWindowAncestor(owner) : null);

		setName("pathChooserWindow");

		// Action names match the @Action methods select and close below.
		selectButton.setAction(Resources.getAction("select", this));

		closeButton.setAction(Resources.getAction("close", this));
	}

	public void setFileFilter(FileFilter fileFilter)
	{
		this.fileFilter = fileFilter;
	}

	private void build()
	{
		getContentPane().removeAll();

		scrollPane = new JScrollPane(fileTree != null ? fileTree : dirTree);

		PanelBuilder builder = new PanelBuilder(new FormLayout("fill:default:grow", "fill:default:grow, 7dlu, pref"));
		builder.setDefaultDialogBorder();

		CellConstraints cc = new CellConstraints();

		builder.add(scrollPane, cc.xy(1, 1));
		builder.add(getBottomPanel(), cc.xy(1, 3));

		getContentPane().add(builder.getPanel());

		setPreferredSize(new Dimension(450, 600));

		pack();
		this.setLocationRelativeTo(null);

		built = true;
	}

	private Component getBottomPanel()
	{
		ButtonBarBuilder builder = new ButtonBarBuilder();
		builder.addGlue();
		builder.addFixed(selectButton);
		builder.addRelatedGap();
		builder.addFixed(closeButton);
		return builder.getPanel();
	}

	@Action
	public void select()
	{
		// Without a listener the choice is dropped; the dialog still closes.
		if (listener != null)
		{
			listener.pathSelected(getPath());
		}
		close();
	}

	@Action
	public void close()
	{
		this.setVisible(false);
	}

	public void init()
	{
		prepare();
		expandSelectedPath();
	}

	public void display()
	{
		init();

		// Under a SingleFrameApplication the framework's show is used for the dialog; otherwise it
		// is simply made visible.
		if (Application.getInstance() instanceof SingleFrameApplication)
		{
			((SingleFrameApplication) Application.getInstance()).show(this);
		}
		else
		{
			this.setVisible(true);
		}
	}

	private void expandSelectedPath()
	{
		if (selectedPath == null) return;
		// pathNames holds selectedPath and each ancestor, outermost first: /a/b gives [/, /a,
		// /a/b].
		List<File> pathNames = Lists.newArrayList();
		File file = selectedPath;
		while (file != null)
		{
			pathNames.add(0, file);
			file = file.getParentFile();
		}

		List<FileNode> nodes = Lists.newArrayList();
		FileNode root = mode == PathChooserMode.FILE ? fileTree.getMyModel().getRoot() : dirTree.getRoot();
		FileNode node = root;
		// The walk stops at the first element with no matching child, so if /a/b exists in the
		// tree but /a/b/c does not, the path ends at the /a/b node.
		boolean found = true;
		// walk down the tree, matching each path element against the children
		while (found && !pathNames.isEmpty())
		{
			found = false;

			file = pathNames.get(0);

			for (FileNode n : node.getChildren())
			{
				File f = n.getFile();
				if (f.equals(file))
				{
					nodes.add(n);
					node = n;
					pathNames.remove(0);
					found = true;
					break;
				}
			}
		}
		// The root is prepended last, so the TreePath starts at the model root even when nothing
		// matched.
		nodes.add(0, root);

		TreePath path = new TreePath(nodes.toArray(new FileNode[0]));

		if (mode == PathChooserMode.FILE)
		{
			fileTree.expandPath(path);
			fileTree.setSelectionPath(path);
		}
		else
		{
			dirTree.expandPath(path);
			dirTree.setSelectionPath(path);
			Rectangle rect = dirTree.getPathBounds(path);
			{
				int y = 0;
				JViewport viewport = scrollPane.getViewport();
				// A row below three quarters of the viewport is scrolled to sit a quarter height
				// from the top: height 400 and row y 500 give y = 500 - 100 = 400; otherwise the
				// view scrolls to the top.
				if (rect.getY() > viewport.getHeight() * 0.75)
				{
					y = (int) (rect.getY() - viewport.getHeight() / 4);
				}
				viewport.setViewPosition(new Point((int) viewport.getViewPosition().getX(), y));
			}
		}

	}

	private void prepare()
	{
		// Components are created once; later calls, including setMode after the first build, leave
		// the existing tree in place.
		if (!built)
		{
			if (mode == PathChooserMode.FILE)
			{
				fileTree = new FileTreeTable();
				FileNodeCreator creator;
				// A file filter, when set, replaces the mode-based creator for the file table; the
				// directory tree ignores it.
				if (fileFilter != null)
				{
					creator = new FileNodeCreator(fileFilter);
				}
				else
				{
					creator = new FileNodeCreator(mode);
				}
				fileTree.setTreeTableModel(new FileTreeTableModel(new FileNode(FileNode.superRoot, creator)));
			}
			else
			{
				dirTree = new FileTree();
				FileTreeUtils.buildTree(dirTree, mode, FileNode.superRoot);
			}
			build();
		}
	}

	public void setMode(PathChooserMode mode)
	{
		this.mode = mode;
		switch (mode)
		{
			case FILE:
				setTitle(Resources.getText("label.selectFile", getClass()));
				break;
			case DIR:
			case DIR_AND_ZIP:
				setTitle(Resources.getText("label.selectDirectory", getClass()));
				break;
		}

		prepare();
	}

	public void setSelectedPath(File selectedPath)
	{
		this.selectedPath = selectedPath;
	}

	private String getPath()
	{
		// With no selection the result is the empty string.
		String result = "";
		TreePath treePath = mode == PathChooserMode.FILE ? fileTree.getSelectionPath() : dirTree.getSelectionPath();
		if (treePath != null && treePath.getPathCount() > 0)
		{
			result = ((FileNode) treePath.getLastPathComponent()).getFile().getPath();
		}
		return result;
	}

	public void setListener(PathSelectListener listener)
	{
		this.listener = listener;
	}

}
