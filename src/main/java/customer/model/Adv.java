/*
 * Immutable named tree node with a parent id, ordinal number, level and child list, used through
 * the TreeNode interface. The with methods never change an instance; each builds a new Adv that
 * shares the same child list. A tree can therefore be assembled by attaching children and levels
 * to copies.
 */
package customer.model;

import common.base.TreeNode;

import customer.Dict;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import common.base.IdName;

public class Adv extends IdName implements TreeNode<Adv> {

	/**
	 * undefined and ANY both carry id 0 and parent 0, so only their names tell them apart.
	 */
	public static final Adv undefined = new Adv(0, Dict.$("advUndefined"), 0, 0);
	public static final Adv ANY = new Adv(0, Dict.$("anyAdv"), 0, 0);

	private final List<Adv> children;
	public final int parentId, level;
	private final int ordinalNumber;

	public Adv(int id, String name, int parentId, int ordinalNumber) {
		// Leaf form: the node has empty children and level 0 until withChildren or withLevel
		// supplies them.
		this(id, name, parentId, ordinalNumber, Collections.emptyList(), 0);
	}

	public Adv(int id, String name, int parentId, int ordinalNumber, List<Adv> children, int level) {
		super(id, name);
		this.parentId = parentId;
		this.ordinalNumber = ordinalNumber;
		this.children = children;
		this.level = level;
	}

	@Override
	public int parentId() {
		return parentId;
	}

	@Override
	public Collection<Adv> children() {
		return children;
	}

	@Override
	public Adv withChildren(List<Adv> children, int level) {
		return new Adv(id, name, parentId, ordinalNumber, children, level);
	}

	@Override
	public Adv withLevel(int level) {
		return new Adv(id, name, parentId, ordinalNumber, children, level);
	}

	@Override
	public int level() {
		return level;
	}

	@Override
	public int ordinalNumber() {
		return ordinalNumber;
	}

	public Adv withName(String name) {
		return new Adv(id, name, parentId, ordinalNumber, children, level);
	}

	public Adv withId(int id) {
		return new Adv(id, name, parentId, ordinalNumber, children, level);
	}

}
