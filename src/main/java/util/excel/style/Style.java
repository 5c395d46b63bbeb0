/*
 * Immutable value describing one cell's look: font name and size, bold, italic, underline, wrap,
 * optional horizontal and vertical alignment, a set of borders and an optional number format.
 * Instances come from Builder, from getBuilder on an existing Style, or from align, which copies
 * every field but one. Because equals and hashCode cover all ten fields, a Style works as a map
 * key, which is how CellStyles reuses workbook styles for equal values. DEFAULT is the style built
 * with no builder changes.
 */
package util.excel.style;

import com.google.common.base.Objects;

import java.util.EnumSet;
import java.util.Optional;

/**
 * Value object that describes style of single cell (or in another words - combination of properties)
 * including font, alignment, borders
 * Each instance is immutable. Builder pattern is used to create new instances
 *
 *    -- it's possible to just create a new Builder() and apply needed properties:
 * <code>
 *    Style newStyle = new Style.Builder()
 *        .font("Arial").setUnderlined(true).alignCenter()
 *        .build()
 * </code>
 *    -- or to create a transformed instance of Style
 * <code>
 *        Style newStyle = someOldStyle.align(Align.CENTER)
 * </code>
 */
public class Style {
    /**
     * Compared with an empty string in CellStyles; an empty name leaves the font name unset, and
     * equals calls font.equals, so it must not be null.
     */
    public final String font;
    /**
     * Stored as short; the builder accepts an int and narrows it in build.
     */
    public final short size;
    public final boolean bold;
    public final boolean italic;
    public final boolean underlined;
    public final boolean wrapped;
    public final Optional<Align> align;
    public final Optional<Valign> valign;
    /**
     * The set instance is stored as given, so Style keeps whatever EnumSet the builder held at
     * build time.
     */
    public final EnumSet<Border> border;
    public final Optional<String> format;

    /**
     * create a new version of this style instance
     */
    public Style align(Align align) {
        // Returns a new instance with only the horizontal alignment replaced; this Style is left
        // as it was, so it can still be used as a cache key.
        return new Style(this.font
                       , this.size
                       , this.bold
                       , this.italic
                       , this.underlined
                       , this.wrapped
                       , Optional.of(align)
                       , this.valign
                       , this.border
                       , this.format);
    }

    /**
     * Starts from Arial, size 8, no flags, no alignments, no borders and no format; each setter
     * overwrites one field and most return this for chaining.
     */
    public static final class Builder {
        private String font = "Arial";
        private int size = 8;
        private boolean bold;
        private boolean italic;
        private boolean underlined;
        private boolean wrapped;
        private Optional<Align> align = Optional.empty();
        private Optional<Valign> valign = Optional.empty();
        private EnumSet<Border> border = EnumSet.noneOf(Border.class);
        private Optional<String> format = Optional.empty();

        public Builder font(String font) {
            this.font = font;
            return this;
        }

        public Builder size(int size) {
            this.size= size;
            return this;
        }

        public Builder bold(boolean bold) {
            this.bold= bold;
            return this;
        }

        public Builder setItalic(boolean italic) {
            this.italic = italic;
            return this;
        }

        public Builder bold() {
            return bold(true);
        }

        public Builder italic() {
            return setItalic(true);
        }

        public Builder setUnderlined(boolean underlined) {
            this.underlined = underlined;
            return this;
        }

        public Builder underlined() {
            setUnderlined(true); return this;
        }

        public Builder setWrapped(boolean wrapped) {
            this.wrapped = wrapped;
            return this;
        }

        public Builder align(Optional<Align> align) {
            this.align = align;
            return this;
        }

        public Builder alignCenter() {
            return align(Optional.of(Align.CENTER));
        }

        public Builder setValign(Optional<Valign> valign) {
            this.valign = valign;
            return this;
        }

        public Builder valignCenter() {
            return setValign(Optional.of(Valign.CENTER));
        }

        public Builder valignTop() {
            return setValign(Optional.of(Valign.TOP));
        }

        /**
         * Uses every Border constant, including ALL and each side.
         */
        public Builder allBorders() {
            border = EnumSet.allOf(Border.class);
            return this;
        }

        /**
         * Returns void, so it cannot be chained like the other setters.
         */
        public void setBorder(EnumSet<Border> border){
            this.border = border;
        }

        public Builder wrap() {
            return setWrapped(true);
        }

        public Builder format(String format) {
            this.format = Optional.of(format);
            return this;
        }

        public Builder format(Optional<String> format) {
            this.format = format;
            return this;
        }

        public Builder align(Align align){
            this.align =  Optional.of(align);
            return this;
        }

        /**
         * Narrows size to short here, e.g. size(10) becomes the short 10.
         */
        public Style build() {
            return new Style(font, (short)size, bold, italic, underlined, wrapped, align, valign, border, format);
        }

    }

    public static Builder builder(){
        return new Builder();
    }

    /**
     * Built once when the class loads, with the builder defaults: Arial, 8 points, no flags, no
     * alignment, borders or format.
     */
    private static final Style DEFAULT = builder().build();

    public static Style getDefault() {
        return DEFAULT;
    }

    /**
     * Copies every field into a fresh builder so a variant can be built by changing only some of
     * them.
     */
    public Builder getBuilder() {
        Builder builder = builder();
        builder.font(this.font);
        builder.size(this.size);
        builder.bold(this.bold);
        builder.setItalic(this.italic);
        builder.setUnderlined(this.underlined);
        builder.setWrapped(this.wrapped);
        builder.align(this.align);
        builder.setValign(this.valign);
        builder.setBorder(this.border);
        builder.format(this.format);
        return builder;
    }
    private Style(String font, short size, boolean bold, boolean italic, boolean underlined,
                  boolean wrapped, Optional<Align> align, Optional<Valign> valign,
                  EnumSet<Border> border, Optional<String> format) {
        this.font = font;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.wrapped = wrapped;
        this.align = align;
        this.valign = valign;
        this.border = border;
        this.format = format;
    }

    @Override
    public boolean equals(Object o) {
        // Compares all ten fields; two styles built with the same settings are equal, which
        // CellStyles relies on for cache hits.
        if(o == this) return true;
        if(!(o instanceof Style)) return false;
        Style s = (Style)o;
        return font.equals(s.font) &&
                size == s.size &&
                bold == s.bold &&
                italic == s.italic &&
                underlined == s.underlined &&
                wrapped == s.wrapped &&
                align.equals(s.align) &&
                valign.equals(s.valign) &&
                border.equals(s.border) &&
                format.equals(s.format);
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, keeping the two consistent for hash
        // maps.
        return Objects.hashCode(font, size, bold, italic, underlined, wrapped, align, valign, border, format);
    }
}
