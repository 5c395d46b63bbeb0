/*
 * A Service for a transfer, adding a transport description and a TransferType.
 */
package tourism.tourml.model;

public class TransferService extends Service {
    public final String transport;
    public final TransferType transferType;

    /**
     * The parameter order (name, type, transport) differs from the field order, so check it when
     * calling.
     */
    public TransferService(int id,
                           String name,
                           TransferType transferType,
                           String transport,
                           int startDay,
                           int nights,
                           int tourists) {
        super(id, name, startDay, nights, tourists);
        this.transferType = transferType;
        this.transport = transport;
    }
}
