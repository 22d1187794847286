// Stand-in for Google Places (not served here): a search field; the text the user submits is looked
// up with Android's Geocoder and the first address found is reported as the picked place.
// See README, "Stand-ins".
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

/**
 * Unlike the Google Places fragment, which opens an autocomplete screen offering suggestions as
 * the user types, this stub offers no suggestions and looks the text up only when the keyboard
 * action is sent. With no listener set, nothing is looked up. Before API 33 the lookup runs on the
 * calling thread and waits for the result.
 */
public class PlaceAutocompleteFragment extends Fragment {
    private Geocoder geocoder;
    private EditText searchField;
    private CharSequence hint;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        geocoder = new Geocoder(inflater.getContext());
        searchField = new EditText(inflater.getContext());
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint(hint);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                search(view.getText().toString());
                return true;
            }
        });
        return searchField;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchField != null) {
            searchField.setHint(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(final String query) {
        if (listener == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> addresses) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            report(query, addresses);
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new Status(7, "Place lookup failed: " + message));
                        }
                    });
                }
            });
        } else {
            try {
                report(query, geocoder.getFromLocationName(query, 1));
            } catch (IOException e) {
                listener.onError(new Status(7, "Place lookup failed: " + e.getMessage()));
            }
        }
    }

    private void report(String query, List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            listener.onError(new Status(5, "No place found for \"" + query + "\""));
            return;
        }
        Address address = addresses.get(0);
        String text = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : query;
        searchField.setText(text);
        listener.onPlaceSelected(new Place(text, new LatLng(
                BigDecimal.valueOf(address.getLatitude()), BigDecimal.valueOf(address.getLongitude()))));
    }
}
