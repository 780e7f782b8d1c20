/*
 * Wires MainFragment's fields to views in the inflated layout and later undoes that wiring. The
 * constructor looks up each required view by id and stores it in the matching fragment field. It
 * also attaches click listeners that call onEnroll, onLogoClicked and showPolicyWebView on the
 * fragment. unbind nulls those fields and detaches the listeners. The view tree passed in must
 * contain every listed id, and a binding can be released only once.
 */
package com.dranotia.mistexperience.main.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dranotia.mistexperience.R;

public class MainFragment_ViewBinding implements Unbinder {
  /**
   * unbind clears this first, so null marks a binding that has already been released.
   */
  private MainFragment target;

  /**
   * The three clickable views are kept only so that unbind can remove their listeners.
   */
  private View btnEnrollView;
  private View imgLogoView;
  private View txtPolicyView;

  public MainFragment_ViewBinding(final MainFragment target, View source) {
    this.target = target;

    View view;
    // If the id is absent, the lookup throws an IllegalStateException whose message uses this
    // description of the field and method.
    view = Utils.findRequiredView(source, R.id.btn_enroll, "field 'btnEnroll' and method 'onEnroll'");
    target.btnEnroll = Utils.castView(view, R.id.btn_enroll, "field 'btnEnroll'", Button.class);
    btnEnrollView = view;
    // DebouncingOnClickListener ignores repeat clicks until it re-enables itself on the main
    // thread, so a fast double tap reaches onEnroll once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnroll();
      }
    });
    // Thirteen organisation lists are bound here, each cast to RecyclerView. A view of any other
    // type makes the lookup throw instead of assigning it.
    target.listProd = Utils.findRequiredViewAsType(source, R.id.list_prod, "field 'listProd'", RecyclerView.class);
    target.listStag = Utils.findRequiredViewAsType(source, R.id.list_stag, "field 'listStag'", RecyclerView.class);
    target.listEU = Utils.findRequiredViewAsType(source, R.id.list_eu, "field 'listEU'", RecyclerView.class);
    target.listGcpProd = Utils.findRequiredViewAsType(source, R.id.list_gcp_prod, "field 'listGcpProd'", RecyclerView.class);
    target.listGcpStag = Utils.findRequiredViewAsType(source, R.id.list_gcp_stag, "field 'listGcpStag'", RecyclerView.class);
    target.listAwsEast = Utils.findRequiredViewAsType(source, R.id.list_aws_east, "field 'listAwsEast'", RecyclerView.class);
    target.listGcpProdCanada = Utils.findRequiredViewAsType(source, R.id.list_gcp_prod_canada, "field 'listGcpProdCanada'", RecyclerView.class);
    target.listAwsGovProd = Utils.findRequiredViewAsType(source, R.id.list_aws_gov_prod, "field 'listAwsGovProd'", RecyclerView.class);
    target.listAwsGovStag = Utils.findRequiredViewAsType(source, R.id.list_aws_gov_stag, "field 'listAwsGovStag'", RecyclerView.class);
    target.listAuProd = Utils.findRequiredViewAsType(source, R.id.list_au_prod, "field 'listAuProd'", RecyclerView.class);
    target.listCanaryUS = Utils.findRequiredViewAsType(source, R.id.list_canary_us, "field 'listCanaryUS'", RecyclerView.class);
    target.listUKGcpProd = Utils.findRequiredViewAsType(source, R.id.list_uk_gcp_prod, "field 'listUKGcpProd'", RecyclerView.class);
    target.listAwsUaeProd = Utils.findRequiredViewAsType(source, R.id.list_uae_aws_prod, "field 'listAwsUaeProd'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.img_logo, "field 'imgLogo' and method 'onLogoClicked'");
    target.imgLogo = Utils.castView(view, R.id.img_logo, "field 'imgLogo'", ImageView.class);
    imgLogoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLogoClicked();
      }
    });
    // Thirteen heading TextViews are bound the same way, matching the thirteen lists above.
    target.txtProdHeading = Utils.findRequiredViewAsType(source, R.id.txt_prod, "field 'txtProdHeading'", TextView.class);
    target.txtStagHeading = Utils.findRequiredViewAsType(source, R.id.txt_stag, "field 'txtStagHeading'", TextView.class);
    target.txtEuHeading = Utils.findRequiredViewAsType(source, R.id.txt_eu, "field 'txtEuHeading'", TextView.class);
    target.txtGcpProdHeading = Utils.findRequiredViewAsType(source, R.id.txt_gcp_prod, "field 'txtGcpProdHeading'", TextView.class);
    target.txtGcpStagHeading = Utils.findRequiredViewAsType(source, R.id.txt_gcp_stag, "field 'txtGcpStagHeading'", TextView.class);
    target.txtAwsEastHeading = Utils.findRequiredViewAsType(source, R.id.txt_aws_east, "field 'txtAwsEastHeading'", TextView.class);
    target.txtGcpProdCanadaHeading = Utils.findRequiredViewAsType(source, R.id.txt_gcp_prod_canada, "field 'txtGcpProdCanadaHeading'", TextView.class);
    target.txtAwsGovProdHeading = Utils.findRequiredViewAsType(source, R.id.txt_aws_gov_prod, "field 'txtAwsGovProdHeading'", TextView.class);
    target.txtAwsGovStagHeading = Utils.findRequiredViewAsType(source, R.id.txt_aws_gov_stag, "field 'txtAwsGovStagHeading'", TextView.class);
    target.txtAuProdHeading = Utils.findRequiredViewAsType(source, R.id.txt_au_prod, "field 'txtAuProdHeading'", TextView.class);
    target.txtUkGcpProdHeading = Utils.findRequiredViewAsType(source, R.id.txt_uk_gcp_prod, "field 'txtUkGcpProdHeading'", TextView.class);
    target.txtUsCanaryHeading = Utils.findRequiredViewAsType(source, R.id.txt_canary_us, "field 'txtUsCanaryHeading'", TextView.class);
    target.txtAwsUaeHeading = Utils.findRequiredViewAsType(source, R.id.txt_aws_uae_prod, "field 'txtAwsUaeHeading'", TextView.class);
    // The policy text gets only a click listener; the fragment has no field for it.
    view = Utils.findRequiredView(source, R.id.txt_policy, "method 'showPolicyWebView'");
    txtPolicyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showPolicyWebView();
      }
    });
  }

  @Override
  public void unbind() {
    MainFragment target = this.target;
    // A second unbind call reaches this throw, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view field drops the fragment's references to views that belong to the
    // released layout.
    target.btnEnroll = null;
    target.listProd = null;
    target.listStag = null;
    target.listEU = null;
    target.listGcpProd = null;
    target.listGcpStag = null;
    target.listAwsEast = null;
    target.listGcpProdCanada = null;
    target.listAwsGovProd = null;
    target.listAwsGovStag = null;
    target.listAuProd = null;
    target.listCanaryUS = null;
    target.listUKGcpProd = null;
    target.listAwsUaeProd = null;
    target.imgLogo = null;
    target.txtProdHeading = null;
    target.txtStagHeading = null;
    target.txtEuHeading = null;
    target.txtGcpProdHeading = null;
    target.txtGcpStagHeading = null;
    target.txtAwsEastHeading = null;
    target.txtGcpProdCanadaHeading = null;
    target.txtAwsGovProdHeading = null;
    target.txtAwsGovStagHeading = null;
    target.txtAuProdHeading = null;
    target.txtUkGcpProdHeading = null;
    target.txtUsCanaryHeading = null;
    target.txtAwsUaeHeading = null;

    // Removing the listeners stops the views from holding the fragment through the anonymous
    // listener classes.
    btnEnrollView.setOnClickListener(null);
    btnEnrollView = null;
    imgLogoView.setOnClickListener(null);
    imgLogoView = null;
    txtPolicyView.setOnClickListener(null);
    txtPolicyView = null;
  }
}
