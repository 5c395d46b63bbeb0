package common.swing.component;

import common.base.util.Pair;
import common.swing.util.ColorPalette;
import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JComponent;

public class Funnel <T> extends JComponent {
  
  /**
   * value sets the bar width in proportion to the largest value; label is drawn in the left text
   * column.
   */
  public static class Segment <T> {
    public final T param;
    public final int value;
    public final String label;
    
    public Segment(T param, int value, String label) {
      this.param = param;
      this.value = value;
      this.label = label;
    }
  }
  
  private final List<Segment <T>> segments;
  private Segment<T> selected;
  private final Consumer<T> onSelect;

  /* Отступы верхней, нижней, правой и левой частей воронки. */
  private final Insets insets = new Insets(20, 5, 20, 5);
  /* Цвета, вычисляются из ColorPalette для отображения подсветки при наведении. */
  private final Color[] highlightPalette;
  /* Интервал между сегментами. */
  private final int gap = 5;
  /* Максимальная высота одного сегмента.*/
  private final int maxSegmentHeight = 45;
  /* Минимальная ширина сегмента. */
  private final int minSegmentWidth = 40;
  /* Ширина места, отведенного под текстовые подписи к сегментам слева (предполагаются одинаковыми). */
  public final int textWidth = 170;
  /**
   * Режим отображения воронки:
   * <li>BarsAndLabels - по умолчанию, отображаются сегменты и подписи к ним.</li>
   * <li>BarsOnly - отображаются только сегменты, без подписей.</li>
   * <li>LabelsOnly - рисуются только подписи.</li>
   * */
  private DrawMode drawMode = DrawMode.BarsAndLabels;
  public enum DrawMode {BarsAndLabels, BarsOnly, LabelsOnly}
  /* Координаты курсора. */
  private int mx, my;
  
  private static class Rect {
    public final int x;
    public final int y;
    public final int w;
    public final int h;
    
    public Rect(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
    
    public boolean contains(int x, int y) {
      return x >= this.x && x <= this.x + this.w && y >= this.y && y <= this.y + this.h;
    }
  }
  
  public Funnel(List<Segment<T>> segments) {
    this(segments, p -> {});
  }
  public Funnel(List<Segment<T>> segments, Consumer<T> onSelect) {
    this.segments = segments;
    // The list must not be empty; the first segment starts selected and its param is reported to
    // onSelect during construction.
    this.selected = segments.get(0);
    this.highlightPalette = createHighlightPalette();
    
    // listener events
    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        // получаем координаты курсора
        mx = e.getX();
        my = e.getY();
        // перерисовываем компонент
        repaint();
        // контролируем изменение курсора
        updateCursor(e);
      }
    });
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        handleMouseClick(e);
      }
    });
    
    this.onSelect = onSelect;
    this.onSelect.accept(this.selected.param);
    
  }
  
  
  
  private Color[] createHighlightPalette() {
    Color[] palette = new Color[ColorPalette.size()];
    for (int i = 0; i < palette.length; i++) {
      palette[i] = Colors.brighter(ColorPalette.values()[i].color, .90);
    }
    return palette;
  }
  
  /**
   * Изменяет внешний вид курсора.
   * @param e событие мыши.
   */
  private void updateCursor(MouseEvent e) {
    handlePointedSegment(e, p -> {
        Cursor newCursor = p.isPresent()
          ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
          : Cursor.getDefaultCursor();
        setCursor(newCursor);
    });
  };
  
  /**
   * Обрабатывает события нажатия кнопки.
   * 
   * @param e событие
   */
  private void handleMouseClick(MouseEvent e) {
    handlePointedSegment(e, p -> {
        p.ifPresent(s -> {
          if (!(s ==selected)) {
            onSelect.accept(s.param);
            selected = s;
            repaint();
          }
        });
    });
  };
  
  /**
   * Определяет сегмент, над которым расположен указатель мыши и вызывает с ним функцию.
   * 
   * @param e событие
   * @param action функция
   */
  private void handlePointedSegment(MouseEvent e, Consumer<Optional<Segment<T>>> action) {
    int x = e.getX();
    int y = e.getY();
    
    // Hit testing uses the full width between insets and is independent of drawMode, so it differs
    // from the narrower centred bars drawn by paint.
    int segmentWidth = getWidth() - insets.left - insets.right;
    int segmentX = insets.left;
    
    Pair<Integer, Integer> p = calculateSegmentHeight();
    int segmentHeight = p.value1;
    int segmentY = p.value2;
    
    boolean found = false;
    
    // Segments with value 0 are not drawn but still count here, so the empty space in their row is
    // clickable.
    for (Segment s : segments) {
      if (new Rect(segmentX, segmentY, segmentWidth, segmentHeight).contains(x, y)) {
        action.accept(Optional.of(s));
        found = true;
        break;
      }
      segmentY += segmentHeight + gap;
    }
    if (!found) {
      action.accept(Optional.empty());
    }
  }
  
  @Override
  public void paint(Graphics g) {
    // фиксированная ширина подписей в левой части строк
    int startX = insets.left + (drawMode == DrawMode.BarsOnly ? 0 : textWidth);
    // фиксированная - сегментов
    int maxWidth = drawMode == DrawMode.LabelsOnly ? textWidth : getWidth() - startX - insets.right;
    
    Pair<Integer, Integer> p = calculateSegmentHeight();
    int height = p.value1;
    
    // начальная Y-координата
    int startY = drawMode == DrawMode.BarsAndLabels ? p.value2 : 0;
    
    // Falls back to 1 for an empty list or all-zero values, avoiding division by zero below.
    int maxSegmentValue = segments.stream().mapToInt(s -> s.value).max().orElse(1);
    if(maxSegmentValue == 0){
      maxSegmentValue = 1;
    }
    
    for(int i = 0; i < segments.size(); i++){
      Segment s = segments.get(i);
      // нулевые интервалы не отображаем
      if(s.value > 0 || drawMode == DrawMode.LabelsOnly){
        // Width scales linearly: with maxWidth 300, value 5 and max 20 it is 75; small values are
        // raised to 40 px.
        int segmentWidth = Math.max(maxWidth * s.value / maxSegmentValue, minSegmentWidth);
        // выравниваем по центру
        int x = startX + (maxWidth - segmentWidth) / 2;
        // прямоугольник с указанным местоположением и размеров сегмента
        Rect bounds = new Rect(x, startY, segmentWidth, height);
        // проверяем, находится ли курсор в границах сегмента (для подсветки)
        boolean highlighted = bounds.contains(mx, my);
        
        // отбрисовываем полосу и текст (если не указано обратное)
        if(drawMode != DrawMode.LabelsOnly){
          // Colours cycle every 10 segments, so this assumes ColorPalette holds at least 10
          // entries.
          Color color = highlighted ? highlightPalette[i % 10] : ColorPalette.values()[i % 10].color;
          drawBar(bounds, color, (Graphics2D) g);
          drawLabel(String.valueOf(s.value), bounds, g);
        }
        
        if(drawMode != DrawMode.BarsOnly){
          // рисуем подпись слева (у выделенного - другим цветом, если не указано обратное)
          boolean highlight = s == selected && drawMode != DrawMode.LabelsOnly;
          drawSideLabel(s.label, highlight, highlighted, insets.left, startY, height, g);
        }
      }
      // Advances even for hidden zero segments, so each segment keeps its row position.
      startY += height + gap;
    }
  }
  
  private Pair<Integer, Integer> calculateSegmentHeight(){
    int segmentCount = segments.size();
    int availableHeight = getHeight() - insets.top - insets.bottom;
    int offset = insets.top;
    
    // Divides by the segment count, so an empty list throws here. Example: height 340 minus insets
    // 40 is 300; with 3 segments and gap 5 each gets (300 - 10) / 3 = 96.
    int avg = (availableHeight - ((segmentCount - 1) * gap)) / segmentCount;
    if(avg > maxSegmentHeight){
      // When capped, the rows are shifted down by half the height freed: with avg 96 and 3
      // segments the offset is 20 + (51 * 3) / 2 = 96.
      offset = insets.top + ((avg - maxSegmentHeight) * segments.size() / 2);
    }
    if(avg > maxSegmentHeight){
      avg = maxSegmentHeight;
    }
    return new Pair<>(avg, offset);
  }
  
  private void drawLabel(String text, Rect bounds, Graphics g) {
    // Metrics come from the font before it is resized to 14, so the centring uses the old size.
    FontMetrics fm = g.getFontMetrics();
    g.setFont(g.getFont().deriveFont(14f));
    int x = (bounds.x + (bounds.w - fm.stringWidth(text)) / 2);
    int y = (bounds.y + (bounds.h - fm.getHeight()) / 2) + (fm.getAscent());
    g.setColor(Color.WHITE);
    g.drawString(text, x, y);
  }

  private void drawSideLabel(String text, boolean selected, boolean mouseover, int startX, int startY, int height, Graphics g){
   FontMetrics fm = g.getFontMetrics();
   g.setFont(g.getFont().deriveFont(14f));
   int y = (startY + (height - fm.getHeight()) / 2) + (fm.getAscent());
   Color color = selected ? Colors.MILD_BLUE : Colors.GRAY_DARKER;
   if (mouseover) {
     color = Colors.brighter(color, .95);
   }
   g.setColor(color);
   g.drawString(text, startX, y);
  }
    
  /**
   * Рисует прямоугольник с закругленными краями ограниченного области и с указанным цветом.
   * @param bounds границы фигуры
   * @param color  цвет заливки
   * @param g      {@link Graphics2D} компонента
   */
  private void drawBar(Rect bounds, Color color, Graphics2D g) {
    // Setting these hints replaces every rendering hint on this Graphics for later drawing too.
    RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHints(hints);
    g.setColor(color);
    g.fillRoundRect(bounds.x, bounds.y, bounds.w, bounds.h, 7, 7);
  }
  
  public void setDrawMode(DrawMode mode) {
    this.drawMode = mode;
  }
  
}
