package app.deviceid.continuation;

import com.vk.push.core.deviceid.DeviceIdRepositoryImpl;

import coroutine.Continuation;

import suspending.SuspendBase;

public final class GenerateDeviceIdContinuation extends SuspendBase {
    public String deviceId;
    public Object result;
    public int label;
    public final DeviceIdRepositoryImpl repository;

    public GenerateDeviceIdContinuation(DeviceIdRepositoryImpl deviceIdRepositoryImpl, Continuation continuation) {
        super(continuation);
        this.repository = deviceIdRepositoryImpl;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return DeviceIdRepositoryImpl._access$generateDeviceId(this.repository, this);
    }
}
