/*
 * Connects the Messaging activity's fields and click handlers to views in its inflated layout.
 * bind looks up each view by id in a fixed order, casts it to the field's declared type and
 * assigns it straight into the target. For five of the views it also attaches click listeners that
 * forward to the target's handler methods. unbind later nulls each of the twelve fields that bind
 * set. bind has to run after the layout is inflated, because every lookup is required and fails
 * when its id is absent from the source.
 */
package com.melterel.messaging;

import android.view.View;

import com.melterel.gracepointchurchnazarene.R;

public class Messaging$$ViewBinder<T extends com.melterel.messaging.Messaging> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * One view variable is reused for every lookup, so each setOnClickListener call below attaches
   * to whichever view was found most recently.
   */
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description only names the field in the error raised when the id cannot be found;
    // the cast that follows checks the view against the field's declared type and reports the same
    // name on a mismatch.
    view = finder.findRequiredView(source, R.id.id_imageView, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.id_imageView, "field 'imageView'");
    view = finder.findRequiredView(source, R.id.id_fullName, "field 'fullName'");
    target.fullName = finder.castView(view, R.id.id_fullName, "field 'fullName'");
    view = finder.findRequiredView(source, R.id.id_photo, "field 'photos' and method 'photosClicked'");
    target.photos = finder.castView(view, R.id.id_photo, "field 'photos'");
    // A debouncing listener ignores repeat clicks that arrive before the previous one has been
    // handled, so a fast double tap calls photosClicked once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.photosClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.id_video, "field 'video' and method 'videosClicked'");
    target.video = finder.castView(view, R.id.id_video, "field 'video'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.videosClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.id_payment, "field 'payment' and method 'paymentsClicked'");
    target.payment = finder.castView(view, R.id.id_payment, "field 'payment'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.paymentsClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.id_payment_layout, "field 'paymentLayout'");
    target.paymentLayout = finder.castView(view, R.id.id_payment_layout, "field 'paymentLayout'");
    // The amount label registers the same paymentsClicked handler as the payment button, so
    // tapping an attached amount reopens the payment dialog to edit or remove it.
    view = finder.findRequiredView(source, R.id.id_payment_text, "field 'paymentText' and method 'paymentsClicked'");
    target.paymentText = finder.castView(view, R.id.id_payment_text, "field 'paymentText'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.paymentsClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.id_editText, "field 'editText'");
    target.editText = finder.castView(view, R.id.id_editText, "field 'editText'");
    view = finder.findRequiredView(source, R.id.selectedImage, "field 'selectedImage'");
    target.selectedImage = finder.castView(view, R.id.selectedImage, "field 'selectedImage'");
    view = finder.findRequiredView(source, R.id.imageFrame, "field 'imageFrame'");
    target.imageFrame = finder.castView(view, R.id.imageFrame, "field 'imageFrame'");
    view = finder.findRequiredView(source, R.id.durationText, "field 'durationText'");
    target.durationText = finder.castView(view, R.id.durationText, "field 'durationText'");
    // removePicture is the fifth view to get a click listener; the remaining fields are bound
    // without handlers.
    view = finder.findRequiredView(source, R.id.id_remove_picture, "field 'removePicture' and method 'onRemovePictureClick'");
    target.removePicture = finder.castView(view, R.id.id_remove_picture, "field 'removePicture'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onRemovePictureClick();
        }
      });
  }

  /**
   * Clears the same twelve fields that bind assigned, so the activity stops referring to the
   * views; the click listeners stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.imageView = null;
    target.fullName = null;
    target.photos = null;
    target.video = null;
    target.payment = null;
    target.paymentLayout = null;
    target.paymentText = null;
    target.editText = null;
    target.selectedImage = null;
    target.imageFrame = null;
    target.durationText = null;
    target.removePicture = null;
  }
}
