package app.chat;

// Layout resource ids, named after their hex values.
public final class LayoutIds {
  /**
   * Each value equals the hex in its name: 0x7f0c0001 is 2131492865.
   */
  public static final int layout_7f0c0001 = 2131492865;

  public static final int layout_7f0c0002 = 2131492866;

  public static final int layout_7f0c0003 = 2131492867;

  // Semantic names, read from the generated R.
  public static final int slotPickerMenu = R.menu.slot_picker_menu;
  public static final int searchMenu = R.menu.search_menu;
}
