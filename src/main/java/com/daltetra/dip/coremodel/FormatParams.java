package com.daltetra.dip.coremodel;

/** Base of the settings of a file format (the format type itself is held by the dataset). */
public abstract class FormatParams {
}
