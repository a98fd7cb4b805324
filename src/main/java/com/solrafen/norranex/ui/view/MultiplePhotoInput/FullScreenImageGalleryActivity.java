/*
 * Shows a list of PhotoItems full screen in a ViewPager, taken from the launch intent or from
 * saved state. Menu actions edit the current photo in DrawActivity, remove it, or share it. The
 * adapter holds the same photoItems instance, so each change edits that list and then calls
 * notifyDataSetChanged. Leaving through onBack returns the possibly modified list under
 * "KEY_IMAGES". Photos with an http url are downloaded on an io thread into a cached file before
 * sharing; the share item shows a progress bar until invalidateOptionsMenu lets
 * onPrepareOptionsMenu restore it.
 */
package com.solrafen.norranex.ui.view.MultiplePhotoInput;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.common.io.ByteStreams;
import com.norranex.work_order_invoice.R;
import com.solrafen.norranex.imageloader.GlideApp;
import com.solrafen.norranex.imageloader.GlideRequest;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.ui.activities.BaseActivity;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SPhotoSetValue;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class FullScreenImageGalleryActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

  /**
   * Replaced in handleCreate before the adapter is built. From then on this instance is shared
   * with FullScreenImageGalleryAdapter.
   */
  private ArrayList<SPhotoSetValue.PhotoItem> photoItems = new ArrayList<>();
  private FullScreenImageGalleryAdapter adapter;
  ViewPager viewPager;
  private boolean removingEnabled;
  private boolean editingEnabled;
  private boolean sharingEnabled;
  /**
   * Time of the last accepted share tap, used to ignore rapid repeat taps.
   */
  private long mLastClickTime = 0;

  @Override
  public void handleCreate(Intent intent, Bundle savedInstanceState) {
    inflateContent(R.layout.activity_fullscreen_image_layout);
    viewPager = findViewById(R.id.vp_detail_pager);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    int defaultPosition = 0;
    // Saved state wins over the intent, so edits and removals made before the activity is
    // recreated are kept. Intent flags default to true when absent.
    if (savedInstanceState != null) {
      defaultPosition = savedInstanceState.getInt("KEY_POSITION");
      editingEnabled = savedInstanceState.getBoolean("editing_enabled");
      removingEnabled = savedInstanceState.getBoolean("removing_enabled");
      sharingEnabled = savedInstanceState.getBoolean("sharing_enabled");
      photoItems = (ArrayList<SPhotoSetValue.PhotoItem>) savedInstanceState.getSerializable("KEY_IMAGES");
    } else if (intent != null) {
      defaultPosition = intent.getIntExtra("KEY_POSITION", 0);
      editingEnabled = intent.getBooleanExtra("editing_enabled", true);
      removingEnabled = intent.getBooleanExtra("removing_enabled", true);
      sharingEnabled = intent.getBooleanExtra("sharing_enabled", true);
      photoItems = (ArrayList<SPhotoSetValue.PhotoItem>) intent.getSerializableExtra("KEY_IMAGES");
    }
    setUpViewPager(defaultPosition);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable("KEY_IMAGES", photoItems);
    // The current page is saved so the same photo reopens after recreation.
    outState.putInt("KEY_POSITION", viewPager.getCurrentItem());
    outState.putBoolean("editing_enabled", editingEnabled);
    outState.putBoolean("removing_enabled", removingEnabled);
    outState.putBoolean("sharing_enabled", sharingEnabled);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    removeListeners();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.full_screen_image_gallery_activity_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs again after each invalidateOptionsMenu. It always clears the share progress bar and
    // re-enables the item.
    menu.findItem(R.id.menu_remove).setVisible(removingEnabled);
    menu.findItem(R.id.menu_edit).setVisible(editingEnabled);
    MenuItem shareMenuItem = menu.findItem(R.id.menu_share);
    shareMenuItem.setVisible(sharingEnabled);
    removeProgressBarFromMenuItem(shareMenuItem);
    return super.onPrepareOptionsMenu(menu);
  }

  private void removeProgressBarFromMenuItem(MenuItem menuItem) {
    menuItem.setActionView(null);
    menuItem.setEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.menu_edit:
        onEditClicked();
        handled = true;
        break;
      case R.id.menu_remove:
        onDeleteClicked();
        handled = true;
        break;
      case R.id.menu_share:
        onShareClicked(item);
        handled = true;
        break;
    }
    // Items not handled here, such as home, are passed to the base class.
    return handled || super.onOptionsItemSelected(item);
  }

  private void addProgressBarToMenuItem(MenuItem menuItem) {
    menuItem.setActionView(R.layout.action_progressbar);
    menuItem.setEnabled(false);
  }

  @Override
  public void onBackPressed() {
    // The back key goes through onBack so the edited list is returned as the result.
    onBack();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 51 matches onEditClicked. The returned path replaces the item on the page that
    // is current now, as a new PhotoItem with a null second argument.
    if (resultCode == RESULT_OK && requestCode == 51) {
      Bundle bundle = data.getExtras();
      String drawingPath = bundle.getString("image_uri");
      if (drawingPath == null) {
        return;
      }
      SPhotoSetValue.PhotoItem photoItem = new SPhotoSetValue.PhotoItem(drawingPath, null);
      int currentItemPos = viewPager.getCurrentItem();
      photoItems.set(currentItemPos, photoItem);
      // The adapter's getItemPosition returns POSITION_NONE for a page whose tagged item is no
      // longer found in the list, so that page is rebuilt with the new image.
      adapter.notifyDataSetChanged();
    }
  }

  public void onDeleteClicked() {
    int currentItemPos = viewPager.getCurrentItem();
    // After a removal, an empty list leaves the screen with the result. Otherwise the title is
    // recomputed from the pager's adjusted page. For example, removing page 3 of 3 leaves the
    // pager on page 2 and the title "2/2".
    photoItems.remove(currentItemPos);
    adapter.notifyDataSetChanged();
    if (photoItems.isEmpty()) {
      onBack();
    } else {
      setActionBarTitle(viewPager.getCurrentItem());
    }
  }

  public void onEditClicked() {
    int currentItemPos = viewPager.getCurrentItem();
    SPhotoSetValue.PhotoItem photoItem = photoItems.get(currentItemPos);
    String photoPath = photoItem.getUrl();
    Intent intent = new Intent(this, DrawActivity.class);
    intent.putExtra("image_uri", photoPath);
    startActivityForResult(intent, 51);
  }

  public void onShareClicked(MenuItem item) {
    // A tap that comes too soon after the last accepted one, as judged by
    // Utils.canPerformSecondClick, is ignored.
    if (!Utils.canPerformSecondClick(mLastClickTime)) {
      return;
    }
    mLastClickTime = System.currentTimeMillis();
    SPhotoSetValue.PhotoItem photoItem = photoItems.get(viewPager.getCurrentItem());
    String photoUrl = photoItem.getUrl();
    if (photoUrl != null && !photoUrl.isEmpty()) {
      // Any url starting with "http", including https, is downloaded first. Anything else is
      // treated as a local file path. A null or empty url does nothing.
      if (photoUrl.startsWith("http")) {
        addProgressBarToMenuItem(item);
        downloadRemoteImage(photoUrl);
      } else {
        share(new File(photoUrl));
      }
    }
  }

  private void share(File file) {
    try {
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("image/jpeg");
      Uri uriForFile = FileUtils.convertUriForFileProvider(this, file);
      share.putExtra(Intent.EXTRA_STREAM, uriForFile);
      FileUtils.grantUriPermissionForFileProvider(this, uriForFile, share);
      startActivity(Intent.createChooser(share, Utils.getLocalString("shareOptionsTitle", "Share Image")));
    } catch (Exception e) {
      Timber.e(e, "On share drawing");
    }
  }


  @Override
  public void onBack() {
    // The result is always RESULT_OK, even when nothing was changed.
    Intent data = new Intent();
    data.putExtra("KEY_IMAGES", photoItems);
    setResult(RESULT_OK, data);
    finish();
  }

  private void setUpViewPager(int defaultPosition) {
    RequestManager glide = Glide.with(this);
    adapter = new FullScreenImageGalleryAdapter(getLayoutInflater(), glide, photoItems);
    viewPager.setAdapter(adapter);
    viewPager.addOnPageChangeListener(this);
    viewPager.setCurrentItem(defaultPosition);
    // The title is 1-based: a default position of 2 with five photos shows "3/5".
    setActionBarTitle(defaultPosition);
  }

  private void setActionBarTitle(int pageNumber) {
    // Shows no title for an empty list, which would otherwise read "1/0".
    if (adapter != null && photoItems.size() >= 1) {
      int count = adapter.getCount();
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle(String.format(Locale.US, "%d/%d", pageNumber + 1, count));
      }
    }
  }

  private void removeListeners() {
    viewPager.removeOnPageChangeListener(this);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    if (viewPager != null) {
      viewPager.setCurrentItem(position);
      // Keeps the "n/count" title in step with swipes.
      setActionBarTitle(position);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  private void downloadRemoteImage(String fileUrl) {
    // Glide's submit().get() blocks, so this body runs on the io scheduler chosen below. The
    // fetched file is copied into a new cache file named from the url. A failure in either step
    // goes to onError; both streams are closed in finally whether the copy succeeds or fails.
    Single<File> fileSingle =  Single.create(emitter -> {
      File imageFile;
      try {
        GlideRequest<File> fileGlideRequest = GlideApp.with(this)
            .asFile()
            .load(fileUrl);
        imageFile = fileGlideRequest.submit().get();
      } catch (Exception e) {
        emitter.onError(e);
        return;
      }
      File newFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(fileUrl);
      FileInputStream inputStream = null;
      FileOutputStream outputStream = null;
      try {
        inputStream = new FileInputStream(imageFile);
        outputStream = new FileOutputStream(newFile);
        ByteStreams.copy(inputStream, outputStream);
      } catch (Exception e) {
        emitter.onError(e);
        return;
      } finally {
        IOUtils.closeQuietly(outputStream);
        IOUtils.closeQuietly(inputStream);
      }
      if (!emitter.isDisposed()) emitter.onSuccess(newFile);
    });
    // subscribeOn runs the download on io, while observeOn delivers the callbacks on the main
    // thread, where they can touch the menu and start the chooser. The Disposable is not kept.
    fileSingle.observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new SingleObserver<File>() {
          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onSuccess(File file) {
            // Invalidating the menu triggers onPrepareOptionsMenu, which removes the progress bar
            // before the share sheet opens.
            FullScreenImageGalleryActivity.this.invalidateOptionsMenu();
            share(file);
          }

          @Override
          public void onError(Throwable e) {
            Timber.e(e);
            FullScreenImageGalleryActivity.this.invalidateOptionsMenu();
          }
        });
  }
}
