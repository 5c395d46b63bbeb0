package financial;

public enum DocumentState {
	/**New, unsaved document.*/
	New,
	/**Document saved, but it is editable.*/
	Editing,
	/**Document posted, it's not editable.*/
	Transacted,
	/**Cancelled document.*/
	Cancelled;
	
}
