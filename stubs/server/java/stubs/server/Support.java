// Part of the stand-in for the app's own server: customer support. site.create_feedback keeps each
// message the help form sends, with the order it names; livechat.get_group_detail answers the chat
// group the app asks for (the app's own group, live_chat_group_id "0"), an unknown group not.
package stubs.server;

import stubs.server.StandInServer.ApiError;
import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Support {

    /** The chat groups the support team staffs, by id. */
    private final Map<String, String> chatGroups = new LinkedHashMap<>();
    /** The messages received, by the order they name ("" for none). */
    private final Map<String, List<Map<String, Object>>> feedbackByOrder = new LinkedHashMap<>();
    private int nextTicket = 7001;

    Support() {
        chatGroups.put("0", "Customer care");
    }

    void register(Map<String, Handler> h) {
        h.put("site.create_feedback", this::createFeedback);
        h.put("livechat.get_group_detail", this::groupDetail);
    }

    private Map<String, Object> createFeedback(Request r) {
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("ticket_id", String.valueOf(nextTicket++));
        ticket.put("email", r.need("email"));
        ticket.put("desc", r.need("desc"));
        for (String field : new String[]{"requester", "account", "subject", "priority", "tag", "region", "platform"}) {
            ticket.put(field, r.get(field));
        }
        String order = r.get("orderID");
        ticket.put("orderID", order);
        feedbackByOrder.computeIfAbsent(order, k -> new ArrayList<>()).add(ticket);
        Map<String, Object> answer = Accounts.answer("ticket_id", ticket.get("ticket_id"));
        answer.put("order_feedback_count", feedbackByOrder.get(order).size());
        return answer;
    }

    List<Map<String, Object>> feedbackAbout(String order) {
        return new ArrayList<>(feedbackByOrder.getOrDefault(order, new ArrayList<>()));
    }

    private Map<String, Object> groupDetail(Request r) {
        // The app sends the id both in the query and in the body; the two arrive comma-joined.
        String id = r.need("groupId").split(",")[0].trim();
        String name = chatGroups.get(id);
        if (name == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No chat group has this id.");
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", id);
        group.put("name", name);
        group.put("online", true);
        return Accounts.answer("group", group);
    }
}
