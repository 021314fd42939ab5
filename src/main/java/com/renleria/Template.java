package com.renleria;

import java.util.List;

/** One collage layout: the cover drawn over the panes, which also gives the collage's size. */
public class Template {
  private final CoverImage cover;
  private final List<Pane> panes;

  public Template(CoverImage cover, List<Pane> panes) {
    this.cover = cover;
    this.panes = panes;
  }

  public CoverImage getCover() {
    return cover;
  }

  public List<Pane> getPanes() {
    return panes;
  }
}
