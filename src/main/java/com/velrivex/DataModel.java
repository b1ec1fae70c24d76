/*
 * Holds state shared between screens as LiveData: the connection status, the chosen node and two
 * integer statuses. Each setter uses postValue, so any thread may call it. Observers receive the
 * value later on the main thread, and if several posts are made before dispatch, only the last one
 * is delivered. The getters expose read-only LiveData views of the same holders.
 */
package com.velrivex;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DataModel extends ViewModel {
    /**
     * Only written through setConnStatus, so its value lags each call until the main thread
     * dispatches it.
     */
    private final MutableLiveData<conn_status> status = new MutableLiveData<>();

    private final MutableLiveData<NodesFragment.NodeObject> node = new MutableLiveData<>();
    private final MutableLiveData<Integer> system_status = new MutableLiveData<>();
    private final MutableLiveData<Integer> user_status = new MutableLiveData<>();

    public DataModel()
    {
        // This is posted, not set, so getConnStatus().getValue() stays null until the main thread
        // dispatches it.
        setConnStatus(conn_status.IDEL);
    }

    /**
     * The trailing numbers match each constant's ordinal.
     */
    public enum conn_status {
        IDEL,           //0
        CONNECTING,     //1
        CONNECTED,      //2
        DISCONNECTING,  //3
        FAIL            //4
    }

    public LiveData<conn_status> getConnStatus() {
        return status;
    }

    public void setConnStatus(conn_status status) {
        this.status.postValue(status);
    }

    public LiveData<NodesFragment.NodeObject> getNode()
    {
        return node;
    }

    public void setNode(NodesFragment.NodeObject node)
    {
        this.node.postValue(node);
    }

    public LiveData<Integer> getSystemStatus() {
        return system_status;
    }

    public void setSystemStatus(int status) {
        this.system_status.postValue(status);
    }

    public LiveData<Integer> getUserStatus() {
        return user_status;
    }

    public void setUserStatus(Integer status) {
        this.user_status.postValue(status);
    }
}
