// Stand-in gateway (stubs.gateway): the Work team catalog. Teams are created in its store and users
// join them with a role; a call answers the teams of the signed-in user, in joining order.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TeamsApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.phoenix.gateway.business.teams";

    private final Map<String, JSONObject> teams = new LinkedHashMap<>();
    private final Map<String, List<String[]>> memberships = new LinkedHashMap<>();

    public synchronized void createTeam(String teamId, String termCode, String name, String shortName) {
        JSONObject team = new JSONObject();
        team.put("teamId", teamId);
        team.put("termCode", termCode);
        team.put("teamName", name);
        team.put("teamShortName", shortName);
        teams.put(teamId, team);
    }

    /** role: OWNER, ADMIN or MEMBER. */
    public synchronized void join(String userId, String teamId, String role) {
        if (!teams.containsKey(teamId)) throw new IllegalArgumentException("no team " + teamId);
        memberships.computeIfAbsent(userId, k -> new ArrayList<>()).add(new String[]{teamId, role});
    }

    /** The user's role in the team, or null when the user is not one of its members. */
    public synchronized String roleOf(String userId, String teamId) {
        for (String[] membership : memberships.getOrDefault(userId, new ArrayList<>())) {
            if (membership[0].equals(teamId)) return membership[1];
        }
        return null;
    }

    @Override
    public synchronized JSONObject call(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONArray list = new JSONArray();
        for (String[] membership : memberships.getOrDefault(userId, new ArrayList<>())) {
            JSONObject row = new JSONObject(new LinkedHashMap<>(teams.get(membership[0])));
            row.put("role", membership[1]);
            list.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("teams", list);
        return data;
    }
}
