/*
 * Gives the UI login and account deletion by delegating to a UserRepository that the view model
 * creates for itself. Both methods return the repository's LiveData, so results arrive when
 * observed, not as return values.
 */
package com.milavio.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.milavio.logic.UserManager;
import com.milavio.model.DataWrapper;
import com.milavio.model.common.DeviceModel;
import com.milavio.model.remote.repositories.UserRepository;
import com.milavio.model.requests.LoginRequest;
import com.milavio.model.responds.BaseResponse;
import com.milavio.model.responds.LoginResponse;

public class UserViewModel extends AndroidViewModel {

    private UserRepository repository = new UserRepository();

    public UserViewModel(Application application) {
        super(application);
    }

    /**
     * Packs the arguments into a LoginRequest in the same order and sends it with the fixed string
     * "ANDROID_TESTS" as the first repository argument.
     */
    public LiveData<DataWrapper<LoginResponse>> login(int type, String token, String password, String name,
                                                      int gender, String fcmToken, String oldGuest, DeviceModel deviceModel) {
        LoginRequest request = new LoginRequest(type, token, password, name, gender, fcmToken, oldGuest, deviceModel);
        return repository.login("ANDROID_TESTS", request);
    }

    public LiveData<DataWrapper<BaseResponse>> deleteUser() {
        // Builds the authorization value by prefixing the token from the UserManager singleton
        // with "bearer ", lower case, at the moment of the call.
        return repository.deleteUser("bearer " + UserManager.Companion.getInstance().getToken());
    }

}
