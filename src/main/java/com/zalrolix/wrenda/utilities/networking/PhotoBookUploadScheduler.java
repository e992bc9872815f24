/*
 * Upload scheduler for self-service photo books. It reuses the base timer and dispatch loop but
 * narrows the candidates to the current photo book's used photos. It sends every cap check,
 * enqueue and cleanup to the separate SelfServiceUploadController queue rather than to the base
 * UploadController.
 */
package com.zalrolix.wrenda.utilities.networking;

import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class PhotoBookUploadScheduler extends UploadScheduler {

    private PhotoBookUploadScheduler() {
    }

    /**
     * This is a separate static instance, and sharedInstance here hides the base class's static
     * method of the same name.
     */
    protected static final PhotoBookUploadScheduler instance3 = new PhotoBookUploadScheduler();

    public static PhotoBookUploadScheduler sharedInstance() {
        return instance3;
    }
    
    @Override
    protected List<PhotoItem> getAllPhotoItems() {
        // The list is empty when there is no current book or the book is not self-service. The
        // base dispatch then returns before it prunes any tasks.
        List<PhotoItem> aAllPhotos = new ArrayList<PhotoItem>();
        PhotoBook currentPhotoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (currentPhotoBook != null) {
            if (currentPhotoBook.isSelfServiceBook()) {
                List<PhotoItem> aPhotos = currentPhotoBook.getAllUsedPhotoItems();
                aAllPhotos.addAll(aPhotos);
            }
        }

            return aAllPhotos;
    }


    @Override
    protected void add_item_to_uploadcontroller(PhotoItem item)
    {
        SelfServiceUploadController.sharedController().addTask(item);
    }

    @Override
    protected boolean can_add_local_task()
    {
        return SelfServiceUploadController.sharedController().canAddLocalTask();
    }

    @Override
    protected boolean can_add_remote_task()
    {
        return SelfServiceUploadController.sharedController().canAddRomoteTask();
    }

    @Override
    protected void check_all_tasks()
    {
        SelfServiceUploadController.sharedController().checkAllTasks();
    }
}
