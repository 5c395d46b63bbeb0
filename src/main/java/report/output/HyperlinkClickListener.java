package report.output;

public interface HyperlinkClickListener
{
	/**
	 * Ссылка нажата
	 * @param e - событие нажатия
	 */
	public void linkClicked(HyperlinkClickEvent e);
}
