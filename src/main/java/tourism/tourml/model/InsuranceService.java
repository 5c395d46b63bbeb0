package tourism.tourml.model;

/**
 * A Service for insurance, adding an InsuranceType.
 */
public class InsuranceService extends Service {
    public final InsuranceType type;

    public InsuranceService(int id, String name, int startDay, int nights, int tourists, InsuranceType type) {
        super(id, name, startDay, nights, tourists);
        this.type = type;
    }
}
