package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.util.SparseArray;

import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;

/**
 * {@link BaseAccountView} - this is basic interface for all views that are being added to account screen.
 */
public interface BaseAccountView {

    /**
     * Returns final height of content views inside of it.
     */
    int getContentHeight();

    /**
     * Item title that describes the view.
     * @return string item title.
     */
    String getViewTitle();

    /**
     * Save data that view already holds.
     * @param dataState holder for view items values.
     */
    void saveViewValues(SparseArray<RegistrationFieldData> dataState);

    /**
     * Validates the view values.
     * @param activity - activity instance to use of
     * @param currentState - data that was saved linked to items ids
     * @param registrationViewAnalyser - analyser of the registration views
     * @return true - if the values are valid, false otherwise
     */
    boolean validate(Activity activity, SparseArray<RegistrationFieldData> currentState,
                     final RegistrationViewAnalyser registrationViewAnalyser);

    /**
     * Method for filling changed data of the view.
     * @param accountState saved state of the view items
     * @param httpData storage for updatable values
     * @param accountData account update data to fill
     * @return true if update is successful, false otherwise
     */
    boolean fillChangedValues(SparseArray<RegistrationFieldData> accountState, SparseArray<RegistrationFieldData> httpData,
                              final RegistrationViewAnalyser.AccountUpdateData accountData);
}
