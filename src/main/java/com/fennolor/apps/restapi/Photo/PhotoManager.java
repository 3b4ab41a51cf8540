package com.fennolor.apps.restapi.Photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.fennolor.apps.restapi.Log;
import com.fennolor.apps.restapi.Utils;

import java.io.File;
import java.io.IOException;

/**
 * The `com.fennolor.apps.restapi.Photo.PhotoManager` class contains all the methods (save picture, delete picture etc)
 * necessary to handle picture.
 */
public class PhotoManager {
    /**
     * The listener interface for receiving PhotoManager events.
     */
    private PhotoListener listener = null;

    /**
     * The interface PhotoListener.
     */
    public interface PhotoListener {
        /**
         * This method is call once a new picture is taken by the user
         *
         * @param picture
         *            the file of the new picture file
         */
        public void onNewPictureTaken(File picture);

        /**
         * This method is call once a picture file is saved on the device's SD
         * Card
         *
         * @param picture
         *            the file of the picture file
         */
        public void onPictureSaved(File picture);

        /**
         * This method is call once a picture is selected by the user to be
         * added to his avatar.
         *
         * @param picture
         *            the file of the selected picture file
         */
        public void onPictureSelected(File picture);

        /**
         * This method is call once a picture file is deleted from the SD Card
         */
        public void onPictureDeleted();

        /**
         * This method is call before an activity is started to get a result
         */
        public void onStartActivity(Intent intent, int REQUEST_CODE);
    }

    /**
     * Path of the picture folder, relative to the external storage root. Every picture path is
     * this folder plus fileName plus ".jpg".
     */
    private String directory = "Creative/User/";
    private String fileName = "";
    private Context context;
    private String imagePath;
    /**
     * Size passed to Utils.decodeSampledBitmap on every decode in this class. Change it with
     * setImageSize.
     */
    private int imageSize = 400;
    /**
     * True when the picture file already existed before the last camera capture started.
     */
    private boolean capturePictureExisted = false;

    /**
     * singleton
     */
    private static PhotoManager instance = null;
    /**
     * Static, so it is shared across instances. Only createFile sets it. If storage is not mounted
     * it keeps its previous value, or null before the first successful call.
     */
    private static File lastFile = null;

    /**
     * The Constructor.
     */
    public PhotoManager(Context context) {
        this.context = context;
    }

    /**
     * Gets the single instance of PhotoManager.
     *
     * @return single instance of PhotoManager
     */
    public synchronized static PhotoManager getInstance(Context context) {
        // Only the first call's context is kept. Later calls return the same instance and ignore
        // their argument.
        if (instance == null) {
            instance = new PhotoManager(context);
            Log.error("CtRESTAPI.PhotoManager",
                    "[PhotoManager] Instantiated.");
        }

        return instance;
    }

    /**
     * This method checks whether the external storage is mounted.
     *
     * @return true, if it is mounted
     */
    public synchronized static boolean isExternalStorageMounted() {

        // Get the external storage state.
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;

        // Check if the external storage is available.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media.
            mExternalStorageAvailable = true;
        } else {
            // The media is not mounted for writing.
            mExternalStorageAvailable = false;
        }

        return mExternalStorageAvailable;
    }

    /**
     * Decodes the given picture file at the current image size.
     *
     * @param file
     *            the picture file
     * @return the decoded bitmap, or null if the file is null
     */
    public synchronized Bitmap getBitmap(File file) {
        return file == null ? null : Utils.decodeSampledBitmap(file, imageSize);
    }

    /**
     * Reset the instance.
     */
    public void resetInstance() {
        // The next getInstance call builds a new instance with the context it is given.
        instance = null;
    }

    /**
     * This method is used to save the picture file with its correct Orientation.
     *
     * @param drawableOrientation
     *            the rotation of the photo in degrees.
     */
    public synchronized void saveImage(float drawableOrientation) {
        try {
            // Saved the image
            Bitmap bitmap;
            // Both the read and the write use the same fixed path, so the rotated bitmap replaces
            // the original file.
            String path = Environment.getExternalStorageDirectory() + "/"
                    + directory + fileName + ".jpg";
            File image = new File(Environment.getExternalStorageDirectory(),
                    directory + fileName + ".jpg");
            // Decode before rotating so the rotation works on the downsampled bitmap.
            bitmap = Utils.decodeSampledBitmap(image, imageSize);
            bitmap = Utils.rotateBitmap(bitmap, drawableOrientation);

            Utils.saveBitmap(context, path, bitmap);
            // The listener is notified only if the file exists. Any exception ends up in the catch
            // below, and then no listener call is made.
            if (image.exists())
                if (listener != null)
                    listener.onPictureSaved(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the image size.
     *
     * @param imageSize
     *            the new image size
     */
    public synchronized void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * The request codes match those passed to onStartActivity: 0 from startPickPicture and 1 from
     * startCapture. Any exception, such as a null data intent, is only logged.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode,
                                              Intent data) {
        try {
            Log.debug("CtRESTAPI.PhotoManager",
                    "onActivityResult requestCode " + requestCode
                            + " result code " + resultCode);
            switch (requestCode) {
                case 0: // picture selected from the picker
                    if (resultCode == Activity.RESULT_OK) {
                        Log.debug("CtRESTAPI.PhotoManager",
                                "SELECT_PICTURE_ACTIVITY");
                        // Get the uri of the selected image
                        Uri imageUri = data.getData();
                        // Get the path
                        String[] projection = { MediaStore.Images.Media.DATA };
                        // Resolves the picker's content URI to a file path through the MediaStore
                        // DATA column, reading the first row only.
                        Cursor cursor = context.getContentResolver().query(
                                imageUri, projection, null, null, null);
                        String mCurrentPhotoPath;
                        try {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(projection[0]);
                            mCurrentPhotoPath = cursor
                                    .getString(columnIndex);
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                        File image = new File(mCurrentPhotoPath);
                        String path = Environment.getExternalStorageDirectory()
                                + "/" + directory + fileName
                                + ".jpg";
                        // The selected image is copied, downsampled, into the app's picture path.
                        // The listener still receives the original selected file, not the copy.
                        Bitmap bitmap = Utils.decodeSampledBitmap(
                                image.getAbsoluteFile(), imageSize);

                        Utils.saveBitmap(context, path, bitmap);
                        if (image.exists())
                            if (listener != null)
                                listener.onPictureSelected(image);
                    } else {
                        Log.debug("CtRESTAPI.PhotoManager",
                                "result not ok");
                    }
                    break;
                case 1: // new picture taken with the camera
                    if (resultCode == Activity.RESULT_OK) {
                        // get the Picture
                        Log.debug("CtRESTAPI.PhotoManager",
                                "NEW_PICTURE");
                        // The camera wrote straight to this file through EXTRA_OUTPUT in
                        // startCapture, so no decode or copy happens here.
                        File image = new File(
                                Environment.getExternalStorageDirectory(),
                                directory + fileName
                                        + ".jpg");

                        if (image.exists()) {
                            if (listener != null) {
                                listener.onNewPictureTaken(image);
                            }
                        }
                    } else {
                        // On cancel or failure, remove the placeholder file if createFile made a
                        // new one before the capture started.
                        if (!capturePictureExisted)
                            deletePicture();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the listener.
     *
     * @param listener
     *            the listener
     */
    public void setListener(PhotoListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the file name.
     *
     * @param fileName
     *            the file name
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * This method start the picker to choose an existing picture
     */
    public synchronized void startPickPicture() {
        // Creates the empty target file before the picker starts. onActivityResult later writes
        // the selected image to this same path.
        createFile(fileName + ".jpg");
        // create Intent to pick a picture and return control to the calling
        // application
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (listener != null)
            listener.onStartActivity(intent, 0);
    }

    /**
     * Creates the file.
     *
     * @param fileName
     *            the file name
     *
     * @return true, if successful
     */
    protected boolean createFile(String fileName) {
        // Returns false if storage is not mounted or creation throws. It still returns true when
        // the file already existed, because createNewFile only returns false in that case.
        boolean fileCreation = false;
        try {

            if (isExternalStorageMounted()) {
                File directory = new File(Environment
                        .getExternalStorageDirectory(), this.directory);
                lastFile = new File(directory, fileName);
                // The mkdirs result is ignored; a failure shows up as an IOException from
                // createNewFile.
                if (!directory.exists())
                    directory.mkdirs();
                try {
                    lastFile.createNewFile();
                    fileCreation = true;
                } catch (IOException e) {
                    fileCreation = false;
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            fileCreation = false;
            e.printStackTrace();
        }
        return fileCreation;
    }

    /**
     * This method will call the Picture capture functionality.
     */
    public synchronized void startCapture() {
        try {
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            capturePictureExisted = getPictureFile().exists();
            // Must run before the next line, which reads the lastFile it sets.
            if (!createFile(fileName + ".jpg"))
                return;

            imagePath = lastFile.toString();
            // The camera app saves the full image at this file's URI. onActivityResult then only
            // checks that the file exists.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(lastFile));

            Log.info("CtRESTAPI.PhotoManager",
                    "Importing New Picture: " + imagePath);
            // This catch only applies if the listener starts the activity inside onStartActivity
            // itself.
            try {
                if (listener != null)
                    listener.onStartActivity(intent, 1);
            } catch (ActivityNotFoundException e) {
                // Ignored when no activity can handle the capture intent.
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is call to delete the picture file
     */
    public synchronized void deletePicture() {
        // get the Picture
        File image = new File(Environment.getExternalStorageDirectory(),
                directory + fileName + ".jpg");
        // The listener is told only when a file was actually removed. Nothing is reported if the
        // file was missing.
        if (image.delete()) {
            if (listener != null) {
                listener.onPictureDeleted();
            }
        }
    }

    /**
     * This method return the picture file, unless it doesn't exist.
     *
     * @return The picture File.
     */
    public synchronized File getPictureFile() {
        // The returned File may not exist. Callers must check exists() themselves.
        File picture = new File(Environment.getExternalStorageDirectory(),
                directory + fileName + ".jpg");
        return picture;
    }
}
