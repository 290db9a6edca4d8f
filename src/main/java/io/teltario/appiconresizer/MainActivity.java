/*
 * Lets the user pick a square image, shows it, then resizes it to every checked icon size and
 * writes each result as a PNG into one folder on external storage. Picking goes from the chooser
 * intent to onActivityResult and then to LoadUserSelectedImage, which decodes the image off the
 * main thread, rejects non-square images and stores both the bitmap and its URI. Saving needs a
 * stored image, at least one checked size and write permission; it then starts one ResizeBitmap
 * task per size, each decoding again from imageUri. Each task's onPostExecute adds to the shared
 * scaledBitmaps and scaledIconsCount, and the one that brings the count up to iconsCount writes
 * every file and resets all three.
 */
package io.teltario.appiconresizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

  public class MainActivity extends AppCompatActivity {

      private final static int PERMISSION_CODE_STORAGE = 22;

      private Button bu_setIcon , bu_saveIcons;

      private int iconsCount; // number of selected icon sizes to resize
      private int scaledIconsCount; // count to know that we've done resizing icons !

      private ImageView imageView;

      private CheckBox ch_36, ch_48, ch_72, ch_96, ch_144, ch_192, ch_512;
      /**
       * Refilled from the checkboxes on each save click and cleared on every way out of
       * resizeAndSaveIcons, so it never carries sizes from one click to the next.
       */
      private ArrayList<Integer> selectedIconSizes = new ArrayList<>();

      /**
       * Holds results in the order the tasks finish rather than size order, which is harmless
       * because each file name comes from the bitmap's own dimensions.
       */
      private ArrayList<Bitmap> scaledBitmaps = new ArrayList<>();

      /**
       * The same field is passed as the request code in ShowChoosingIntent and checked in
       * onActivityResult, so the two always match.
       */
      private int PICK_IMAGE;
      private Context context;
      /**
       * Only tested for null before saving; the resized icons are decoded from imageUri, not from
       * this bitmap.
       */
      private Bitmap savedImage;
      private Uri imageUri;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_main);

          context = this;
          assignUI();

          bu_setIcon.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  ShowChoosingIntent();
              }
          });

          bu_saveIcons.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

                  // check if user choose a file
                  if (savedImage == null){
                      Toast.makeText(context, "Please select an icon file first !", Toast.LENGTH_LONG).show();
                      return;
                  }

                  //resize and save icons to external storage
                  resizeAndSaveIcons();
              }
          });
      }


      // convert selected icon image to the selected icon sizes
      private void resizeAndSaveIcons() {

          // clear previous selection of icons sizes
          selectedIconSizes.clear();

          // Checkbox order sets the list order, e.g. ticking 48 and 512 gives [48, 512], so tasks
          // start smallest size first.
          if (ch_36.isChecked()) selectedIconSizes.add(MyConstants.SIZE_LDPI);
          if (ch_48.isChecked()) selectedIconSizes.add(MyConstants.SIZE_MDPI);
          if (ch_72.isChecked()) selectedIconSizes.add(MyConstants.SIZE_HDPI);
          if (ch_96.isChecked()) selectedIconSizes.add(MyConstants.SIZE_XHDPI);
          if (ch_144.isChecked()) selectedIconSizes.add(MyConstants.SIZE_XXHDPI);
          if (ch_192.isChecked()) selectedIconSizes.add(MyConstants.SIZE_XXXHDPI);
          if (ch_512.isChecked()) selectedIconSizes.add(MyConstants.SIZE_GP_STORE);


          if (selectedIconSizes.size() <= 0){
              Toast.makeText(context, "Please select icon sizes !", Toast.LENGTH_SHORT).show();
              selectedIconSizes.clear();
              return;
          }

          // check for permission
          if (!hasRWStoragePermission(context)) {
              // Nothing is started here, so once permission is granted the user has to press save
              // again.
              showPermissionDialog();
              Log.e("TAG", "SaveIconsToFileSystem: No storage permission");
              selectedIconSizes.clear();
              return;
          }



          // Added to before any task starts, so sizes still pending from an earlier save stay
          // counted. onPostExecute compares against it to know when every size has reported back.
          iconsCount += selectedIconSizes.size();

          //create a bitmap for each selected size
          for (int size : selectedIconSizes) {
                // Each task gets its own UriInt, so every size is decoded separately from the
                // source URI.
                new ResizeBitmap().execute(new UriInt(imageUri, size));
          }

          selectedIconSizes.clear();

          // Shown as soon as the tasks are started, before any file has actually been written.
          Toast.makeText(context, "Your icons saved to " + Environment.getExternalStorageDirectory()+ "/" + MyConstants.IMAGE_FOLDER_NAME, Toast.LENGTH_LONG).show();

      }




      /**
       * Decodes the picked image at one icon size on a background thread and hands the bitmap to
       * onPostExecute, which runs on the main thread.
       */
      private final class ResizeBitmap extends AsyncTask<UriInt, Void, Bitmap>  {

          @Override
          protected Bitmap doInBackground(UriInt... uriInts) {
              // Glide only allows clearDiskCache off the main thread, and doInBackground meets
              // that.
              Glide.get(context).clearDiskCache();

              int iconSize = uriInts[0].getSize();

              RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888);

              // Asks Glide for a square target of the requested size, e.g. 72 by 72 for the hdpi
              // checkbox.
              RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap().apply(requestOptions).override(iconSize, iconSize).load(uriInts[0].getUri());

              try {
                  // get() blocks this worker thread until the decode ends; any failure falls
                  // through to returning null.
                  Bitmap scaledBitmap = requestBuilder.submit().get();
                  // Marks the bitmap as having alpha so the PNG written later keeps transparent
                  // pixels.
                  scaledBitmap.setHasAlpha(true);
                  return scaledBitmap;
              } catch (Exception e){
                  Log.e("TAG", "onActivityResult: " + e );
                  e.printStackTrace();
              }

              return null;
          }

          @Override
          protected void onPostExecute(Bitmap bitmap) {
                // skip sizes that failed to load
                if (bitmap != null) scaledBitmaps.add(bitmap);

                // Counted even when the bitmap is null, so a size that failed to load cannot keep
                // the batch from being saved.
                scaledIconsCount++;

              // when we finished scaling save all icons
              if (scaledIconsCount == iconsCount) {
                  // save new scaled icons
                  saveAllIconsToFileSystem();
                  // cleaning and resetting variables
                  iconsCount = 0;
                  scaledIconsCount = 0;
                  scaledBitmaps.clear();
              }
          }
      }



      //ask the user for permission to store Icons on the device
      private void showPermissionDialog(){
          // Only shown when the permission is missing; "No" just closes the dialog, and "Ok"
          // starts the system permission request.
          AlertDialog.Builder dialog = new AlertDialog.Builder(context);
          dialog.setTitle("permission needed").setMessage("The app needs a permission to store Files on your device please accept the permission")
                  .setNegativeButton("No",null)
                  .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // context is this activity (set in onCreate), so the cast to Activity
                          // inside RequestPermission holds.
                          RequestPermission(context);
                      }
                  });
          dialog.show();
      }


      //this method find the ids of each UI
      private void assignUI(){
          bu_setIcon = findViewById(R.id.bu_setIcon);
          bu_saveIcons = findViewById(R.id.bu_saveIcons);
          imageView = findViewById(R.id.iv_iconView);

          ch_36 = findViewById(R.id.ch_36);
          ch_48 = findViewById(R.id.ch_48);
          ch_72 = findViewById(R.id.ch_72);
          ch_96 = findViewById(R.id.ch_96);
          ch_144 = findViewById(R.id.ch_144);
          ch_192 = findViewById(R.id.ch_192);
          ch_512 = findViewById(R.id.ch_512);
      }


      /**
       * Writes one bitmap as a PNG named from its size, e.g. 72X72.png; saving the same size again
       * writes over that file, because FileOutputStream truncates an existing file.
       */
      private void saveIconsToFileSystem(Bitmap bitmap) {
          // create path for new file icons
          File folder = new File(Environment.getExternalStorageDirectory() + "/" + MyConstants.IMAGE_FOLDER_NAME);
          if (!folder.exists()){
              // mkdir creates only the last folder, whose parent is the external storage root.
              folder.mkdir();
          }

          File file = new File(folder + "/" + bitmap.getWidth() + "X" + bitmap.getHeight() + ".png");
          try {
              //create a new file
              file.createNewFile();
              FileOutputStream fos = new FileOutputStream(file);
              // Quality is ignored for PNG, which is lossless; the boolean result decides between
              // the success and failure paths.
              boolean result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
              fos.flush();
              fos.close();
              if (result) {
                  Log.i("TAG", "save icon : icon saved to your device "+ file.getPath());
                  // Tells the media scanner about the new file so gallery and file apps can list
                  // it.
                  MediaScannerConnection.scanFile(context, new String[]{file.getPath()} , null, null);
              }else {
                  Log.e("TAG", "save icon : error didnt save icon to your device "+ file.getPath());
                  Toast.makeText(context, "Could not save " + file.getPath(), Toast.LENGTH_LONG).show();
              }

          } catch (Exception e){
              e.printStackTrace();
              Toast.makeText(context, "Could not save " + file.getPath(), Toast.LENGTH_LONG).show();
          }

      }


      /**
       * Opens a chooser whose main choice is ACTION_GET_CONTENT, with ACTION_PICK from the media
       * store as an extra option; both return the image URI in the result intent's data.
       */
      private void ShowChoosingIntent(){
          Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
          getIntent.setType("image/*");

          Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
          pickIntent.setType("image/*");

          Intent chooserIntent = Intent.createChooser(getIntent, "Select Image");
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

          startActivityForResult(chooserIntent,PICK_IMAGE);

      }



      @Override
      protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
          super.onActivityResult(requestCode, resultCode, data);

          if (requestCode == PICK_IMAGE && resultCode == RESULT_OK){
              if (data==null){
                  return;
              }

              // The whole result intent is passed on, and the task reads the URI from it on the
              // background thread.
              new LoadUserSelectedImage().execute(data);
          }
      }




      /**
       * Decodes the picked image for the preview and accepts it only if it is square.
       */
      private final class LoadUserSelectedImage extends AsyncTask<Intent, Void, Bitmap>
      {

          /**
           * Kept in a field so onPostExecute can publish the URI only once the image is accepted.
           */
          private Uri uri;

          @Override
          protected Bitmap doInBackground(Intent... intents) {
              uri = intents[0].getData();

              Glide.get(context).clearDiskCache();

              RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
                      .override(Target.SIZE_ORIGINAL);

              // This override is set after the options are applied, so the 1024 by 1024 target
              // replaces SIZE_ORIGINAL.
              RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap().apply(requestOptions)
                      .override(1024,1024)
                      .load(uri);

              try {
                  return requestBuilder.submit().get();
              } catch (Exception e){
                  Log.e("TAG", "onActivityResult: " + e );
                  e.printStackTrace();
              }

              return null;
          }

          @Override
          protected void onPostExecute(Bitmap bitmap) {
              // image could not be loaded
              if (bitmap == null){
                  return;
              }

              // Example: an 800 by 600 image is rejected, and the earlier savedImage and imageUri
              // stay as they were.
              if (bitmap.getHeight() != bitmap.getWidth()){
                  showImageMustBeSquare();
                  return;
              }

              savedImage = bitmap;
              // Resizing reloads from this URI rather than reusing savedImage, so each size is
              // decoded from the full source. Only a shown square image replaces it.
              imageUri = uri;
              imageView.setImageBitmap(savedImage);
          }

        }



      // loop all scaled bitmap to save on file system for each icon size
      private void saveAllIconsToFileSystem(){
          // Goes through the bitmaps in the order the tasks finished and saves each one on its
          // own.
          for (Bitmap bitmap : scaledBitmaps){
                saveIconsToFileSystem(bitmap);
          }
      }




      private void showImageMustBeSquare(){
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle("Not Square Icon").setMessage("Image is not square !")
                  .setNegativeButton("Ok", null);

          builder.show();
      }





     /**
      * The system answers this request with PERMISSION_CODE_STORAGE as its request code.
      */
     public void RequestPermission(Context context){
     ActivityCompat.requestPermissions((Activity) context, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE_STORAGE);
     }

     public boolean hasRWStoragePermission(Context context){

          // Only write permission is checked, since that is what saveIconsToFileSystem needs.
          if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
              return true;
          }else {
              return false;
          }
     }



 }
