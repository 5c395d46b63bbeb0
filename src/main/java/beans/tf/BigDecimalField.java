package beans.tf;

import javax.swing.JTextField;

public class BigDecimalField extends JTextField {
	
	/**
	 * Example: "12.5000" becomes "12", "12.50" becomes "12.5", and "0.0000" becomes empty.
	 */
	@Override
	public void setText(String t) {
		// trim zero precision all the way out for nicer display
		if (t.contains(".")){
			if (t.contains(".0000")){
				t = t.replace(".0000","");
			}else{
				t = t.replaceAll("0+$","");
			}
		}
		if ("0".equals(t))
			t = "";
		super.setText(t);
	}
}
