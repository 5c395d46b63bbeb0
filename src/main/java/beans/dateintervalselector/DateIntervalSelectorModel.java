package beans.dateintervalselector;

import java.util.Calendar;
import java.util.Date;
import java.util.Observable;

/**
 * Модель, инкапсулирующая данные.
 * 
 *
 */
public class DateIntervalSelectorModel extends Observable{
	/** начальная дата периода. */
	private Date firstDate;
	
	/** конечная дата периода. */
	private Date lastDate;
	
	/**
	 * Each setter notifies observers at once, so clearDates sends two notifications.
	 */
	public void setFirstDate(Date a_firstDate){
		firstDate = a_firstDate;
		setChanged();
		notifyObservers();
	}
	
	public void setLastDate(Date a_lastDate){
		lastDate = a_lastDate;
		setChanged();
		notifyObservers();
	}
	
	public void setLastDate(Calendar a_lastDate){
		if (a_lastDate == null) setLastDate((Date)null);
		else setLastDate(a_lastDate.getTime());
	}
	
	public void setFirstDate(Calendar a_firstDate){
		if (a_firstDate == null) setFirstDate((Date)null);
		else setFirstDate(a_firstDate.getTime());
	}
	
	Date getLastDate(){
		return lastDate;
	}
	
	Date getFirstDate(){
		return firstDate;
	}
	
	/** Сброс обоих дат. */
	public void clearDates(){
		setFirstDate((Date)null);
		setLastDate((Date)null);
	}

	/**
	 * Расчёт и задание конечной даты периода с учётом начальной даты и длины периода.
	 * 
	 * @param a_Interval рассматриваемый период.
	 */
	public void calculateAndSetLastDate(Interval a_Interval){
		// A null interval clears both dates instead of computing anything.
		if (a_Interval == null){
			clearDates();
			return;			
		}
		Calendar t_Calendar = Calendar.getInstance();
		// firstDate must not be null here.
		t_Calendar.setTime(firstDate);
		t_Calendar.add(a_Interval.getType(), a_Interval.getLength());
		// The end date is inclusive. One month from 10 March gives 9 April.
		t_Calendar.add(Calendar.DATE, -1);
		setLastDate(t_Calendar);
	}

	/**
	 * Расчёт и задание начальной даты периода с учётом конечной даты и длины периода.
	 * 
	 * @param a_Interval рассматриваемый период.
	 */
	public void calculateAndSetFirstDate(Interval a_Interval){
		if (a_Interval == null){
			clearDates();
			return;			
		}
		Calendar t_Calendar = Calendar.getInstance();
		t_Calendar.setTime(lastDate);
		t_Calendar.add(a_Interval.getType(), - a_Interval.getLength());
		// The start date is inclusive. A 3-day interval ending on the 10th starts on the 8th.
		t_Calendar.add(Calendar.DATE, 1);
		setFirstDate(t_Calendar);
	}
	
	public void setLastInterval(Interval a_Interval){
		// The end is set to the current moment, and the start is then counted back from it.
		setLastDate(Calendar.getInstance());
		calculateAndSetFirstDate(a_Interval);
	}
}
