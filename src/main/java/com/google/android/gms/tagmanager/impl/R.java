package com.google.android.gms.tagmanager.impl;

/** Container class for string references. */
public final class R {

  public static final class string {
    public static final int tagmanager_preview_dialog_button = 0x7f10036e;
    public static final int tagmanager_preview_dialog_message = 0x7f10036f;
    public static final int tagmanager_preview_dialog_title = 0x7f100370;

    private string() {}
  }

  private R() {}
}
