/*
 * Smooths RSSI per address. It keeps the last weights.length readings, sorts them strongest first,
 * and returns their weighted sum rounded half up. configure must supply the weights before filter
 * is used.
 */
package app.ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RssiFilter {
    HashMap<String, ArrayList<Integer>> history = new HashMap<String, ArrayList<Integer>>();
    boolean enabled = false;
    float[] weights=null;

    void configure(boolean enabled, float[] weights){
        this.enabled = enabled;
        this.weights = weights;
    }

    Boolean isEnabled() {
        return enabled;
    }

    int filter(String address, int rssi){
        if(address == null){
            return rssi;
        }

        if(history.containsKey(address) == false){
            history.put(address, new ArrayList<Integer>());
        }

        ArrayList<Integer> window = history.get(address);
        window.add(rssi);

        while(window.size() > (weights.length)){
            window.remove(0);
        }

        // A short window is padded with the current reading, so the first reading fills it: -70
        // with weights summing to 1 returns -70.
        while(window.size() < (weights.length)){
            window.add(rssi);
        }

        ArrayList<Integer> copy = (ArrayList<Integer>)window.clone();
        Collections.sort(copy, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return o2.compareTo(o1);
                    }
                }
        );

        // With weights {0.5, 0.25, 0.25}, readings -70, -60 and -65 sort to -60, -65, -70 and sum
        // to -63.75, which rounds to -64.
        float result = 0;
        for(int i =0; i < copy.size(); i++){
            result += (copy.get(i) * weights[i]);
        }

        // Rounds half up by adding 0.5 and flooring: -60.7 becomes -61, -60.2 becomes -60.
        result += 0.5f;
        return (int)Math.floor(result);
    }
}
