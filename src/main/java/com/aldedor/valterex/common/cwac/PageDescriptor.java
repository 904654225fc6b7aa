package com.aldedor.valterex.common.cwac;

import android.os.Parcelable;

/**
 * Describes a single page of a pager.
 */
public interface PageDescriptor extends Parcelable {
    /**
     * Return the title of the page represented by this descriptor.
     *
     * @return the page title
     */
   public String getTitle();
    /**
     * Return the tag that can be used to find the corresponding
     * fragment at runtime.
     *
     * @return the tag
     */
    public String getFragmentTag();
}
