package com.transsion.aigallery.arch.glide;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

/** A thumbnail cut from the middle of the picture to fill its cell. */
public class ThumbnailTransformation extends CenterCrop {
}
