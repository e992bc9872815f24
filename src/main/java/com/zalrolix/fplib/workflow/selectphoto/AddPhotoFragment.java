/*
 * Declares the abstract base for fragments that add a photo: subclasses save an edited image from
 * its metadata or take a photo from the camera.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import com.zalrolix.fplib.FBYBaseFragment;
import com.zalrolix.fplib.workflow.edit.PhotoEditHelperBase;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

public abstract class AddPhotoFragment extends FBYBaseFragment implements SelectPhotoMainFragment.InternalSelectPhotoUpdater
{
    abstract public void savePhoto ( final PhotoEditHelperBase.ImageMeta imageMeta);
    abstract public void cameraPhoto(Photo photo);
}
