/*
 * Maps each handle of the selection box to an AWT predefined cursor and sorts the resize cursors
 * by the border they drag, so callers can ask which edges a cursor acts on. Corner cursors sit in
 * two groups: NorthEast answers true to both the north and the east checks, which lets a single
 * drag change height and width together. Default and Moving are in no resize group.
 */
package core.screenshot;

import com.google.common.collect.ImmutableList;

import java.awt.Cursor;
import java.util.List;

public enum Cursors
{
  Default(Cursor.getDefaultCursor()),
  North(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)),
  East(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)),
  West(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR)),
  South(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR)),
  NorthEast(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR)),
  NorthWest(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR)),
  SouthEast(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR)),
  SouthWest(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR)),
  Moving(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

  /**
   * AWT cursor to install on a component while this handle is active.
   */
  public final Cursor cursor;

  Cursors(Cursor cursor)
    {this.cursor = cursor;}

  /**
   * Every constant except Default and Moving, since Moving drags the whole box instead of resizing
   * it.
   */
  private static List<Cursors> resizedCursors = ImmutableList.of(
    North, East, West, South, NorthEast, NorthWest, SouthEast, SouthWest
  );

  private static List<Cursors> verticalNorthResizedCursors = ImmutableList.of(
    North, NorthEast, NorthWest
  );

  private static List<Cursors> verticalSouthResizedCursors = ImmutableList.of(
    South, SouthEast, SouthWest
  );

  private static List<Cursors> horizontalEastResizedCursors = ImmutableList.of(
    East, NorthEast, SouthEast
  );

  private static List<Cursors> horizontalWestResizedCursors = ImmutableList.of(
    West, NorthWest, SouthWest
  );

    public static boolean isResizingCursor(Cursors cursor)
      {return resizedCursors.contains(cursor);}

  /**
   * True for North and the two northern corners; callers use it to decide that a vertical drag
   * moves the top edge.
   */
  public static boolean isNorthBorderResizingCursor(Cursors cursor)
    {return verticalNorthResizedCursors.contains(cursor);}

  /**
   * True for South and the two southern corners, so a vertical drag moves the bottom edge.
   */
  public static boolean isSouthBorderResizingCursor(Cursors cursor)
    {return verticalSouthResizedCursors.contains(cursor);}

  /**
   * True for East and the two eastern corners, so a horizontal drag moves the right edge.
   */
  public static boolean isEastBorderResizingCursor(Cursors cursor)
    {return horizontalEastResizedCursors.contains(cursor);}

  public static boolean isWestBorderResizingCursor(Cursors cursor)
    {return horizontalWestResizedCursors.contains(cursor);}
}
