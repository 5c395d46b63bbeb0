/*
 * Fragment kinds with their template symbols; get returns List for any string other than "!" or
 * "?".
 */
package bl.calc;

public enum FragmentType {
	List('#'),Empty('!'),Head('?');
	
	public final char symbol;
	FragmentType(char symbol){
		this.symbol=symbol;
	}
	public static FragmentType get(String s){
		if("!".equals(s))
			return FragmentType.Empty;
		if("?".equals(s))
			return FragmentType.Head;
		return FragmentType.List;
	}
}
