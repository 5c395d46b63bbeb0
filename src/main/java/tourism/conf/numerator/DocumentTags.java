/*
 * Maps numbering tags to the field paths their values are read from, grouped by document kind. The
 * static get(table, tagsUsed) chooses the group for a table and then appends the matching entries
 * of Common. Only tags in the requested set are returned, in declaration order. The table-specific
 * entries come first.
 */
package tourism.conf.numerator;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public enum DocumentTags {
    /**
     * Date tags use the two-argument form, so their id and label paths are empty strings.
     */
    Common(
            TagFields.tag(Tag.DD, "date"),
            TagFields.tag(Tag.MM, "date"),
            TagFields.tag(Tag.MMM, "date"),
            TagFields.tag(Tag.YY, "date"),
            TagFields.tag(Tag.YYYY, "date")
    ),
    /**
     * Four-argument form: the tag, then the code path, the id path and the label path.
     */
    FinancialDocuments(
            TagFields.tag(Tag.Author, "author.code", "author", "author.name"),
            TagFields.tag(Tag.Office, "author.office.code", "author.office", "author.office.name")
    ),
    TravelerOrder(
            TagFields.tag(Tag.Manager, "manager.code", "manager", "manager.name"),
            TagFields.tag(Tag.Office, "manager.office.code", "manager.office", "manager.office.name"),
            TagFields.tag(
                    Tag.Lanbevio,
                    "traveler_order_services.supplier.code",
                    "traveler_order_services.supplier",
                    "traveler_order_services.supplier.name"
            ),
            TagFields.tag(
                    Tag.Country,
                    "traveler_order_countries.country.code",
                    "traveler_order_countries.country",
            "traveler_order_countries.country.name"
            ),
            TagFields.tag(Tag.TourStart_DD, "from_date"),
            TagFields.tag(Tag.TourStart_MM, "from_date"),
            TagFields.tag(Tag.TourStart_MMM, "from_date"),
            TagFields.tag(Tag.TourStart_YY, "from_date"),
            TagFields.tag(Tag.TourStart_YYYY, "from_date")
    );

    /**
     * Any other table name, including null, falls back to FinancialDocuments.
     */
    public static DocumentTags get(String table) {
        if ("traveler_order".equals(table)) return TravelerOrder;
        else return FinancialDocuments;

    }

    DocumentTags(TagFields... tags) {
        // Copied into a Guava ImmutableList, so the per-constant list cannot be changed and null
        // entries are rejected.
        this.tags = ImmutableList.copyOf(tags);
    }
    public final Collection<TagFields> tags;

    public static class TagFields {
        private TagFields(Tag tag, String code, String id, String label) {
            this.tag = tag;
            codeField = code;
            idField = id;
            labelField = label;
        }

        public static TagFields tag (Tag tag, String code, String id, String label) {
            return new TagFields(tag, code, id, label);
        }

        /**
         * Example: tag(Tag.DD, "date") gives codeField "date", with idField and labelField both
         * "".
         */
        public static TagFields tag (Tag tag, String code) {
            return new TagFields(tag, code, "", "");
        }

        public final Tag tag;
        public final String codeField;
        public final String idField;
        public final String labelField;
    }

    /**
     * Keeps the entries whose tag is in tagsUsed, in declaration order. An empty set gives an
     * empty list.
     */
    public Collection<TagFields> get(Collection<Tag> tagsUsed) {
        List<TagFields> result = Lists.newArrayList();
        for (TagFields tf : tags) {
            if (tagsUsed.contains(tf.tag))
                result.add(tf);
        }
        return result;
    }

    public static Collection<TagFields> get(String table, Set<Tag> tagsUsed) {
        List<TagFields> result = Lists.newArrayList();
        // Office appears in both FinancialDocuments and TravelerOrder with different paths, so the
        // table decides which one is used. Example: table "traveler_order" with {DD, Manager}
        // yields the Manager entry first, then DD from Common.
        for (DocumentTags dt : Arrays.asList(DocumentTags.get(table), DocumentTags.Common)) {
            for (TagFields tf : dt.get(tagsUsed)) {
                result.add(tf);
            }
        }
        return result;
    }
}
