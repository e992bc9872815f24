/*
 * Pairs a Photo with an integer index fixed at construction; only the photo is readable.
 */
package com.zalrolix.fplib.a;

import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

public class PhotoEntry {

    private int index;
    private Photo photo;

    public PhotoEntry(Photo photo, int index){
        super();
        this.photo = photo;
        this.index = index;
    }

    public Photo getPhoto() {
        return photo;
    }

}
