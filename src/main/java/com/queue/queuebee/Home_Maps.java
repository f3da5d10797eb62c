/*
 * Shows branches as markers on a Google map, with a thumbnail card for the tapped marker.
 * onCreateView binds the card views and asks the child SupportMapFragment for the map. onMapReady
 * stores the map, limits gestures, registers the load, click and marker listeners, and centres on
 * the library's last location. onMapLoaded then asks QLibrary for branches, and on success
 * GetBranchStatus clears and redraws the markers, each tagged with its QBranch. Tapping a marker
 * fills the card and stores the branch as the card's tag. Tapping the map hides the card, and
 * tapping the card opens Branch_.
 */
package com.queue.queuebee;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.queue.queuebee.utility.Util;
import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.BranchCategory;
import com.queue.queuebeelib.model.QBranch;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class Home_Maps extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        View.OnClickListener {

    private static final String CLASS_NAME = "Home_Maps";
    private QLibrary qLibrary;
    /**
     * Null until onMapReady; GetBranchStatus and the click handlers use it unchecked, so they must
     * only run after the map is ready.
     */
    GoogleMap googleMap;
    ArrayList<QBranch> branchlist = null;
    LinearLayout linearLayout;
    ProgressBar progressBar;
    CircleImageView imageView;
    TextView tv_address, tv_name, tv_distance, tv_ttlwait, tv_ttlliked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home__maps, container, false);

        linearLayout = rootView.findViewById(R.id.ll_thumbnail);
        // The card is its own click target; onClick reads the branch from the card's tag.
        linearLayout.setOnClickListener(this);

        progressBar =  rootView.findViewById(R.id.progressBar4);
        imageView = rootView.findViewById(R.id.circleImageView);

        tv_address = rootView.findViewById(R.id.tv_address);
        tv_name = rootView.findViewById(R.id.tv_name);
        tv_distance = rootView.findViewById(R.id.tv_distance);
        tv_ttlwait = rootView.findViewById(R.id.tv_waiting);
        tv_ttlliked = rootView.findViewById(R.id.tv_like);

        qLibrary = QBService.qLibrary;
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.supportMapFragment);

        // request the map asynchronously
        SupportMapFragment mapFragment = (SupportMapFragment) fragment;
        // The layout must host a SupportMapFragment under this id, or the cast or call fails.
        mapFragment.getMapAsync(this);

        return rootView;
    }

    @Override
    public void onMapLoaded() {
        Log.d(CLASS_NAME, "onMapLoaded");
        // Skips loading when no map has been stored yet.
        if (googleMap == null)
            return;
        qLibrary.requestBranches(new QLibrary.BranchesCallback() {
            @Override
            public void onSuccess(ArrayList<QBranch> branches) {
                // The returned list is not used here; GetBranchStatus(null) then fetches status
                // for all categories.
                GetBranchStatus(null);
            }

            @Override
            public void onFailed(String strError) {

            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(CLASS_NAME, "onMapReady");

        // buttons
        this.googleMap = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        try {
            // This needs location permission; without it the SecurityException is caught and no
            // own-location dot is shown.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {

        }

        // set listeners for map
        googleMap.setOnMapLoadedCallback(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerClickListener(this);

        // display current location
        Location currentLocation = qLibrary.GetLocation();
        // With no known location the camera keeps its default position.
        if (currentLocation == null)
            return;
        LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        // Zoom level 11 around the user's last location.
        googleMap.moveCamera (CameraUpdateFactory.newLatLngZoom(latLng, 11));
    }

    public void GetBranchStatus(final BranchCategory theCategory){
        progressBar.setVisibility(View.VISIBLE);
        // The card is hidden and the spinner shown until success; onFailed does nothing, so on
        // failure the spinner stays visible.
        linearLayout.setVisibility(View.GONE);

        // Removes every marker before the request, so old markers are gone even if the request
        // fails.
        googleMap.clear();
        qLibrary.requestBranchStatus(theCategory, new QLibrary.BranchesCallback() {
            @Override
            public void onSuccess(ArrayList<QBranch> branches) {
                Log.d(CLASS_NAME, "total branches = " + branches.size());
                // Cleared again here, so an earlier request that answers too leaves no markers.
                googleMap.clear();
                branchlist = branches;
                for ( QBranch branch : branchlist) {

                    // Assumes every branch has a location; a null one would throw out of the
                    // callback and leave the spinner visible.
                    LatLng latLng = new LatLng(branch.getLocation().getLatitude(), branch.getLocation().getLongitude());
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .title(branch.getName()));
                    // The tag lets onMarkerClick get the branch back from the marker.
                    marker.setTag(branch);
                }
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onFailed(String errorMsg) {

            }
        });
    }

    @Override
    public void onMapClick(LatLng latLng) {

        if (linearLayout.getVisibility() == View.VISIBLE) {
            // Removes the bottom padding added when the card was shown, so the map uses its full
            // height again.
            googleMap.setPadding(0, 0, 0, 0);
            linearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers with no title are ignored and get only the default behaviour.
        if(marker.getTitle() != null){
            try{
                QBranch branch = (QBranch) marker.getTag();
                Glide.with(getContext()).load(branch.getIcon())
                        .placeholder(R.color.grey300)
                        .error(R.drawable.city)
                        .dontAnimate()
                        .into(imageView);

                tv_address.setText(branch.getAddress());
                tv_name.setText(branch.getName());
                // Distances above 9,000,000 are treated as unknown and shown as " - ". Otherwise
                // metres become kilometres with one decimal; for example, 12345 shows "12.3 km" in
                // the default locale's number format.
                if (branch.GetDistance() > 9000000) {
                    tv_distance.setText(" - ");
                }else {
                    tv_distance.setText(String.format("%.1f", branch.GetDistance() / 1000.0f) + " km");
                }

                tv_ttlwait.setText(String.valueOf(branch.getTotalWait()));
                tv_ttlliked.setText(String.valueOf(branch.getTotalLiked()));

                linearLayout.setTag(branch);
                linearLayout.setVisibility(View.VISIBLE);
            }catch (Exception ex){
                ex.printStackTrace();
                Log.d(CLASS_NAME, ex.toString());
            }

            // Bottom padding of 112 dp keeps map controls and camera moves clear of the card; it
            // is applied even if filling the card threw.
            googleMap.setPadding(0, 0, 0, Util.dpToPx(getContext(), 112));
        }

        // Returning false keeps the map's default marker handling, which shows the info window and
        // centres the marker.
        return false;
    }

    @Override
    public void onClick(View view) {
        Log.d("test","clicked");
        try{
            Intent intent = new Intent(this.getContext(), Branch_.class);
            // view is the card, tagged in onMarkerClick; if the card has no tag the exception is
            // logged and nothing opens.
            intent.putExtra("branch_id", ((QBranch) view.getTag()).getMachineId());
            this.getActivity().startActivityForResult(intent, Home_.REQUEST_BRANCH_FROM_MAP);
        }catch (Exception ex){
            Log.d(CLASS_NAME, ex.toString());
        }
    }

    public void filterBy(BranchCategory item) {
        // Unlike the list screen, there is no readiness gate here, so the map and views must
        // already be set.
        GetBranchStatus(item);
    }
}
