/*
 * Creates Tourist records from order tourist documents and keeps the link, so a Tourist can be
 * traced back to its document.
 */
package order.pack;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import common.date.OptDate;

import document.model.Document;

import java.util.Collection;
import java.util.Map;

/**
 * Поддерживает соответствие экземпляров Document и Tourist
 */
public class TouristSync {
	private Multimap<Document, Tourist> map = HashMultimap.create();
	
	public Tourist add(Document doc) {
		String name = doc.getString("tourist.name");
		OptDate dateOfBirth = doc.getOptDate("tourist.date_of_birth");
		String category = doc.getString("tourist.person_type.name");
		Tourist t = new Tourist(name, dateOfBirth, category);
		// Calling add again for the same document stores another tourist under it; remove returns
		// and drops all of them.
		map.put(doc, t);
		return t;
	}

	
	public Collection<Tourist> remove(Document doc) {
		return map.removeAll(doc);
	}


	public Document getOrderTourist(Tourist tourist) {
		Document result = null;
		// Linear search by reference; returns null when the tourist was not created here or its
		// document was removed.
		for (Map.Entry<Document, Tourist> entry : map.entries()) {
			Document doc = entry.getKey();
			if (tourist == entry.getValue()) {
				result = doc;
				break;
			}
		}
		return result;
	}
}
