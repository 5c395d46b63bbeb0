/*
 * Named tree node with a parent id, ordinal number, level, children and two color strings. The
 * with methods return copies that share the child list. equalsTo compares display content, and
 * alphaComparator orders siblings by name, handling embedded digits as numbers.
 */
package customer.model;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.TreeNode;
import common.base.util.CharUtils;

import customer.Dict;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import common.base.IdName;

public final class CustomerGroup extends IdName<CustomerGroup> implements Equivalence<CustomerGroup>, TreeNode<CustomerGroup> {

	/**
	 * ANY has id 0 and parent 0, and gets empty colors from the short constructor.
	 */
	public static final CustomerGroup ANY = new CustomerGroup(0, Dict.$("allGroups"), 0, 0);

	private final List<CustomerGroup> children;
	public final int parentId, level;
	private int ordinalNumber;
	public final String foreground, background;

	public CustomerGroup(int id, String name, int parentId, int ordinalNumber) {
		this(id, name, parentId, ordinalNumber, Collections.emptyList(), 0, "", "");

	}

	public CustomerGroup(int id, String name, int parentId, int ordinalNumber, List<CustomerGroup> children, int level,
			String foreground, String background) {
		super(id, name);
		this.parentId = parentId;
		this.children = children;
		this.ordinalNumber = ordinalNumber;
		this.level = level;
		this.foreground = foreground;
		this.background = background;
	}

	@Override
	public boolean equalsTo(CustomerGroup g) {
		// Only name and the two colors are compared; id, parent, ordinal number and level are
		// ignored, so a group that moves in the tree stays equivalent.
		return EqChain.start().eq(name, g.name).eq(foreground, g.foreground).eq(background, g.background).result();
	}

	@Override
	public CustomerGroup withChildren(List<CustomerGroup> children, int level) {
		return new CustomerGroup(id, name, parentId, ordinalNumber, children, level, foreground, background);
	}

	@Override
	public int parentId() {
		return parentId;
	}

	@Override
	public Collection<CustomerGroup> children() {
		return children;
	}

	public CustomerGroup withName(String name) {
		return new CustomerGroup(id, name, parentId, ordinalNumber, children, level, foreground, background);
	}

	public CustomerGroup withId(int id) {
		return new CustomerGroup(id, name, parentId, ordinalNumber, children, level, foreground, background);
	}

	@Override
	public int level() {
		return level;
	}

	@Override
	public int ordinalNumber() {
		return ordinalNumber;
	}

	// Names differing only in their digits are ordered by the numeric value of those digits
	@Override
	public Comparator<TreeNode<CustomerGroup>> alphaComparator() {
		return (n1, n2) -> {
			String s1 = n1.toString(), s2 = n2.toString();
			// For example, "Group 2" vs "Group 10": both contain digits and both strip to "Group
			// ", so the result is 2 - 10 = -8 and "Group 2" sorts first, where plain compareTo
			// would put "Group 10" first. Digits from separate runs are joined, so "a1b2" yields
			// 12, and a digit run too long for int makes Integer.valueOf throw
			// NumberFormatException.
			if (CharUtils.digit().matchesAnyOf(s1) && CharUtils.digit().matchesAnyOf(s2)
					&& CharUtils.digit().removeFrom(s1).equals(CharUtils.digit().removeFrom(s2)))
				return Integer.valueOf(CharUtils.digit().retainFrom(s1))
						- Integer.valueOf(CharUtils.digit().retainFrom(s2));
			return s1.compareTo(s2);
		};
	}

	@Override
	public CustomerGroup withLevel(int val) {
		// Returns the same instance when the level is unchanged instead of making a copy.
		if (val == level)
			return this;
		return new CustomerGroup(id, name, parentId, ordinalNumber, children, val, foreground, background);
	}

	public CustomerGroup withForeground(String s) {
		return new CustomerGroup(id, name, parentId, ordinalNumber, children, level, s, background);
	}

	public CustomerGroup withBackground(String c) {
		return new CustomerGroup(id, name, parentId, ordinalNumber, children, level, foreground, c);
	}

}
