/*
 * A saved-state provider whose type chooses what it saves. Type 0 delegates to ComponentActivity.B
 * for the held activity. Every other type treats the held object as a SavedStateHolder. It first
 * writes the wrappers' current values and then the nested providers' bundles into the holder. Only
 * after that does it turn the holder's values map into key-value pairs for BundleFactory, so the
 * bundle includes those latest writes.
 */
package app.backevent;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import statehandle.SavedStateHolder;

import keyvalue.KeyValue;

import maputil.MapUtils;

import wrapper.SerializableValue;
import wrapper.ValueWrapper;

import savedstate.SavedStateProvider;

import bundle.BundleFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateBundler implements SavedStateProvider {
    public final int type;
    public final Object value;

    public SavedStateBundler(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public final Bundle saveState() {
        switch (this.type) {
            case 0:
                // For type 0, value must be a ComponentActivity, or the cast throws
                // ClassCastException.
                return ComponentActivity.B((ComponentActivity) this.value);
            default:
                // For any other type, value must be a SavedStateHolder, or the cast throws
                // ClassCastException.
                SavedStateHolder savedStateHandle = (SavedStateHolder) this.value;
                // Each wrapper's current value is written to the holder under the wrapper's key,
                // and this happens before values is read below.
                Iterator it = MapUtils.snapshot((LinkedHashMap) savedStateHandle.wrappers).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    Object value = ((SerializableValue) ((ValueWrapper) entry.getValue())).getValue();
                    savedStateHandle.write(value, key);
                }
                Iterator it2 = MapUtils.snapshot((LinkedHashMap) savedStateHandle.providers).entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry entry2 = (Map.Entry) it2.next();
                    String key2 = (String) entry2.getKey();
                    // Each nested provider's saveState result is written under that provider's
                    // key, so the nested state is in the holder before the final bundle is built.
                    Object savedBundle = ((SavedStateProvider) entry2.getValue()).saveState();
                    savedStateHandle.write(savedBundle, key2);
                }
                LinkedHashMap linkedHashMap = (LinkedHashMap) savedStateHandle.values;
                // An empty map gives a zero-length array; otherwise the array has one slot per
                // entry, filled in the map's iteration order. For example, values {a=1, b=2} gives
                // [KeyValue(a,1), KeyValue(b,2)].
                KeyValue[] keyValueArr = linkedHashMap.isEmpty() ? new KeyValue[0] : new KeyValue[linkedHashMap.size()];
                Iterator it3 = linkedHashMap.entrySet().iterator();
                int index = 0;
                while (it3.hasNext()) {
                    Map.Entry entry3 = (Map.Entry) it3.next();
                    keyValueArr[index] = new KeyValue((String) entry3.getKey(), entry3.getValue());
                    index++;
                }
                // Arrays.copyOf with the same length passes BundleFactory a new array with the
                // same contents.
                return BundleFactory.create(Arrays.copyOf(keyValueArr, keyValueArr.length));
        }
    }
}
