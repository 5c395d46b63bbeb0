/*
 * Parses a fixed .tourml file, read from the working directory, into an Order and passes it to
 * TourmlPrint. The JDOM SAXBuilder turns the file into an XML document, TourmlParser.parse builds
 * the Order from it, and any parse, I/O or parser error is printed as a stack trace.
 */
package tourism.tourml;

import java.io.File;
import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import tourism.tourml.model.Order;

public class TourmlTest {

    public static void main(String[] args) {
        File file = new File("CHX40125CA.tourml");
        SAXBuilder builder = new SAXBuilder();
        try {
            Document doc = builder.build(file);
            TourmlParser parser = new TourmlParser(doc);
            Order order = parser.parse();
            TourmlPrint tourPrint = new TourmlPrint(order);
            tourPrint.print();
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TourmlParser.Ex ex) {
            ex.printStackTrace();
        }
    }
}
