package beans.dateintervalselector;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import util.grammar.Noun;

/**
 * Класс, представляющий собой произвольный интервал времени, определённый с помощью периода Calendar для отсчёта интервала и длины этого интервала.
 * 
 *
 */
public class Interval{
	/** Тип интервала. */
	private int type;
	
	/** Длина интервала. */
	private int length;
	
	/** Множитель. */
	private int num;
	
	/** Наименование интервала. */
	private String name;
	
	/** Закрытый конструктор. */
	private Interval(String a_name, int a_type, int a_length){
		type = a_type;
		length = a_length;
		name = a_name;
		// A base period always has a multiplier of 1.
		num = 1;
	}
	
	/** Закрытый конструктор. */
	private Interval(Interval a_Interval, int a_num){
		type = a_Interval.getType();
		// The length is multiplied. For example, quarter times 2 gives 6 months of type MONTH.
		length = a_num * a_Interval.getLength();
		// The name becomes the base period's toString, which is its form for a count of 1.
		name = a_Interval.toString();
		num = a_num;
	}
	
	public int getType(){
		return type;
	}
	
	public int getLength(){
		return length;
	}
	
	public int getNum(){
		return num;
	}
	
	public String getName(){
		return name;
	}
	
	@Override
	public String toString(){
		return Noun.getNumberForm(name, num);
	}	
	
	/** Набор предопределённых значений периода. */
	final static Map<String, Interval> PERIODS = new LinkedHashMap<String, Interval>();
	
	static{
		// A LinkedHashMap keeps insertion order, so PERIODS_NAMES lists the periods from shortest
		// to longest.
		PERIODS.put("день", new Interval("день", Calendar.DAY_OF_MONTH, 1)); 
		PERIODS.put("месяц", new Interval("месяц", Calendar.MONTH, 1));
		PERIODS.put("квартал", new Interval("квартал", Calendar.MONTH, 3));		
		PERIODS.put("полугодие", new Interval("полугодие", Calendar.MONTH, 6));
		PERIODS.put("год", new Interval("год", Calendar.YEAR, 1));
	}
	
	/** Названия периодов. */
	final static String[] PERIODS_NAMES =  PERIODS.keySet().toArray(new String[1]);
	
	/**
	 * This must come after the static block that fills PERIODS, otherwise getInterval would return
	 * null.
	 */
	final static Interval[] FIXED_PERIODS = new Interval[]{getInterval("день", 1), getInterval("день", 3), 
		getInterval("день", 5), getInterval("день", 15), getInterval("месяц", 1), getInterval("квартал", 1), 
		getInterval("полугодие", 1), getInterval("год", 1), getInterval("год", 2), getInterval("год", 5)};
	
	/** 
	 * Фабричный метод для получения интервала, включающего несколько периодов - например, 2 дня, 4 месяца и т.п.
	 */
	public static final Interval getInterval(String a_name, int a_num){
		// An unknown name gives null and no exception is thrown.
		if (!PERIODS.containsKey(a_name)) return null;
		return new Interval(PERIODS.get(a_name), a_num);
	}
}
