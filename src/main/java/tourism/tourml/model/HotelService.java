/*
 * A Service for a hotel stay, named after the hotel's label and carrying meal plan and room type.
 */
package tourism.tourml.model;

public class HotelService extends Service {
    public final Hotel hotel;
    public final String mealPlan;
    public final String roomType;

    public HotelService(int id, int startDay, int nights, int tourists, Hotel hotel, String mealPlan, String roomType) {
        // hotel must not be null, since its toString supplies the name.
        super(id, hotel.toString(), startDay, nights, tourists);
        this.hotel = hotel;
        this.mealPlan = mealPlan;
        this.roomType = roomType;
    }
}
