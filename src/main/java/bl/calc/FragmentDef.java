/*
 * Describes one template fragment written as <<symbol{expression}|separator|. parse builds it from
 * text, getFragmentDefEndIndex finds where such a definition ends inside a longer string, and
 * isOutputOnce decides from the type and the row position whether it is emitted.
 */
package bl.calc;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FragmentDef {
	public final String expr;
	public final FragmentType type;
	public final String separator;
	
	public FragmentDef(String expr, FragmentType type, String separator){
		this.expr=expr;
		this.type=type;
		// The two-character text \n from a template becomes a real newline.
		this.separator="\\n".equals(separator) ? "\n" : separator;
	}
	
	/**
	 * Ends at the first "}" from start, or at the second "|" after it when that pair closes before
	 * any "["; for "<<#{a}|, |x" this gives 9, while "<<#{a} [b]|x|" stays at 5.
	 */
	public static int getFragmentDefEndIndex(String s, int start){
		int result=s.indexOf("}", start);
		int end=result;
		int separatorStart=s.indexOf("|", end);
		if(separatorStart>end) {
            int separatorEnd = s.indexOf("|", separatorStart + 1);
            if (separatorEnd != -1) {
                int bracketIndex=s.indexOf("[", end);
                if(bracketIndex==-1 || separatorEnd<bracketIndex)
                    result=separatorEnd;
            }
		}
		return result;
	}

    public static Optional<FragmentDef> parse(String str){
        // Greedy groups: the expression runs to the last "}" and the optional separator to the
        // last "|"; without one the separator is a space.
        Pattern p = Pattern.compile("<<([#!?])\\{(.*)\\}(\\|(.*)\\|)?");
        Matcher matcher = p.matcher(str);
        if(matcher.find()){
            String type = matcher.group(1);
            String expr = matcher.group(2);
            String separator = " ";
            if(matcher.group(4)!=null) {
                separator = matcher.group(4);
            }
            return Optional.of(new FragmentDef(expr, FragmentType.get(type), separator));
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return "<<"+type.symbol+"{"+expr+"}|"+separator+"|";
    }

    /**
     * Empty fragments qualify only on rows after the first, List and Head only on the first row.
     */
    public boolean isOutputOnce(boolean firstRow) {
        return (type == FragmentType.Empty && !firstRow) || (type != FragmentType.Empty && firstRow);
    }
}
