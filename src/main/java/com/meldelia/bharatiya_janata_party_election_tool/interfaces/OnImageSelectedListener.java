/*
 * Callback contract that hands a chosen image file to its receiver.
 */
package com.meldelia.bharatiya_janata_party_election_tool.interfaces;

import java.io.File;

public interface OnImageSelectedListener {

    public abstract void onImageSelected(File selectedImage);
}
