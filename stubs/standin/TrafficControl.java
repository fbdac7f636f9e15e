// Stand-in for the traffic-control server (part of StandInServer): a real queue in memory per
// app id. Each app admits a few players per period; the others wait, told a delay from their
// place, and are admitted in order when they check again. An unknown app id fails.
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TrafficControl {

    /** The apps the queue knows: app id, players admitted per period, period in ms. */
    static final Map<String, TrafficControl> APPS = new HashMap<>();

    static {
        APPS.put("10001", new TrafficControl(2, 1000));
    }

    private final int perPeriod;
    private final long period;
    private final List<long[]> waiting = new ArrayList<>(); // {origin, last seen}
    private long periodStart;
    private int admittedInPeriod;
    private long lastOrigin;

    private TrafficControl(int perPeriod, long period) {
        this.perPeriod = perPeriod;
        this.period = period;
    }

    static void register() {
        StandInServer.route("/traffic_control/check", request -> {
            TrafficControl queue = APPS.get(request.get("appid"));
            if (queue == null) {
                return StandInServer.Reply.json(404, new JSONObject().put("code", 404).put("msg", "unknown appid"));
            }
            long origin;
            try {
                origin = Long.parseLong(request.get("origin_time"));
            } catch (NumberFormatException e) {
                origin = -1;
            }
            return StandInServer.Reply.json(queue.check(origin, System.currentTimeMillis()));
        });
    }

    private synchronized JSONObject check(long origin, long now) throws Exception {
        // Players who stopped asking for ten periods have left the queue.
        waiting.removeIf(entry -> now - entry[1] > 10 * period);
        if (now - periodStart >= period) {
            periodStart = now;
            admittedInPeriod = 0;
        }
        int place = -1;
        for (int i = 0; i < waiting.size(); i++) {
            if (waiting.get(i)[0] == origin) {
                place = i;
            }
        }
        if (place < 0) {
            origin = Math.max(now, lastOrigin + 1);
            lastOrigin = origin;
            waiting.add(new long[]{origin, now});
            place = waiting.size() - 1;
        }
        waiting.get(place)[1] = now;
        JSONObject answer = new JSONObject().put("code", 200).put("origin", origin);
        if (place < perPeriod - admittedInPeriod) {
            waiting.remove(place);
            admittedInPeriod++;
            return answer.put("result", "success").put("delay", 0);
        }
        long untilNextPeriod = periodStart + period - now;
        return answer.put("result", "pending").put("delay", untilNextPeriod + period * (place / perPeriod));
    }
}
