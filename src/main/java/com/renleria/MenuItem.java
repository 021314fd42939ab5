package com.renleria;

/**
 * One collage template in the strip: its id, thumbnail drawable and selection background drawable.
 */
public class MenuItem {
  private final int id;
  private final int imageRes;
  private final int backgroundRes;

  public MenuItem(int id, int imageRes, int backgroundRes) {
    this.id = id;
    this.imageRes = imageRes;
    this.backgroundRes = backgroundRes;
  }

  public int getId() {
    return id;
  }

  public int getImageRes() {
    return imageRes;
  }

  public int getBackgroundRes() {
    return backgroundRes;
  }
}
