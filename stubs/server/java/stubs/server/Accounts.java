// Part of the stand-in for the app's own server: accounts, sign-in sessions, device registration
// and address books, kept in memory; also app.launch, which bundles the device, preference and
// customer answers.
package stubs.server;

import stubs.server.StandInServer.ApiError;
import stubs.server.StandInServer.Handler;
import stubs.server.StandInServer.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Accounts {

    static final class Account {
        final String id;
        String email;
        String password;
        String firstName;
        String lastName;
        String phone;
        String facebookId;
        boolean google;
        int freeBooks;
        int resetRequests;
        String lastOrderNo;
        final List<Map<String, Object>> addresses = new ArrayList<>();

        Account(String id) {
            this.id = id;
        }
    }

    /** The address fields the app posts and reads back (ShippingAddress). */
    private static final String[] ADDRESS_FIELDS = {"first_name", "last_name", "addr1", "addr2", "addr3", "addr4",
            "via", "numero_civico", "country", "city", "county", "state", "zip", "phone", "referredFromId",
            "referredFromOtherText", "inmate", "is_prison"};

    private final Catalog catalog;
    private final Map<String, Account> byEmail = new LinkedHashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Map<String, Object>> devices = new HashMap<>();
    private int nextCustomer = 1001;
    int nextAddress = 1;
    private int nextUse = 1;

    Accounts(Catalog catalog) {
        this.catalog = catalog;
    }

    void register(Map<String, Handler> h) {
        h.put("app.launch", this::launch);
        // The app reads the US region as "BPUS" (CountryManager), the others as "PB" + country.
        h.put("site.get_region", r -> answer("region", ("US".equals(r.country()) ? "BP" : "PB") + r.country()));
        h.put("account.create", this::create);
        h.put("account.login", this::login);
        h.put("account.forgot_password", this::forgotPassword);
        h.put("site.generate_session_key", this::renewSession);
        h.put("customer.get_info", r -> customer(session(r), r.get("_sessionKey")));
        h.put("customer.change_info", this::changeInfo);
        h.put("customer.logout", this::logout);
        h.put("customer.update_address", this::updateAddress);
        h.put("customer.get_all_addresses", this::allAddresses);
        h.put("customer.delete_address", this::deleteAddress);
    }

    static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(key, value);
        return answer;
    }

    /** The signed-in account of a request's "_sessionKey"; error 3 when there is none. */
    Account session(Request r) {
        Account account = sessions.get(r.get("_sessionKey"));
        if (account == null) {
            throw new ApiError(ApiError.SESSION, "Your session has expired. Please sign in again.");
        }
        return account;
    }

    /** Like session, but null instead of an error. */
    Account sessionOrNull(Request r) {
        return sessions.get(r.get("_sessionKey"));
    }

    private String newSession(Account account) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, account);
        return key;
    }

    /** The customer object the app keeps as its account (Account.json). */
    Map<String, Object> customer(Account a, String sessionKey) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("sessionKey", sessionKey);
        c.put("customer_base_id", a.id);
        c.put("email", a.email);
        c.put("first_name", a.firstName);
        c.put("last_name", a.lastName);
        c.put("phone", a.phone);
        c.put("freeNum", a.freeBooks);
        c.put("bonusFreeNum", 0);
        c.put("invite_code", a.id);
        c.put("share_earn_num", 0);
        // The help form sends it with a question about an order (Account.getLastOrderNo).
        c.put("last_order_no", a.lastOrderNo);
        c.put("addresses", Catalog.copy(a.addresses));
        // The drawer shows its MyDeals row while the catalogue has deals to list.
        c.put("mydeals_drawer_enable", !Catalog.list(catalog.section("mydealsDrawer").get("list")).isEmpty());
        return c;
    }

    private Map<String, Object> launch(Request r) {
        Map<String, Object> wanted = r.get("multiple_data").isEmpty()
                ? new LinkedHashMap<String, Object>() : Json.parseObject(r.get("multiple_data"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (wanted.containsKey("customer")) {
            Account account = session(r);
            answer.put("customer", customer(account, r.get("_sessionKey")));
        }
        if (wanted.containsKey("register")) {
            answer.put("register", registerDevice(r));
        }
        if (wanted.containsKey("ab")) {
            // No experiments run here: every test stays on its baseline.
            answer.put("ab", answer("ab_test", new LinkedHashMap<String, Object>()));
        }
        if (wanted.containsKey("preferences")) {
            answer.put("preferences", catalog.preferences());
        }
        return answer;
    }

    private Map<String, Object> registerDevice(Request r) {
        String device = r.need("_device");
        Map<String, Object> known = devices.get(device);
        boolean first = known == null;
        if (first) {
            known = new LinkedHashMap<>();
            known.put("device_id", device);
            known.put("app", r.get("_app"));
            known.put("launch_count", 0L);
            devices.put(device, known);
        }
        known.put("launch_count", (Long) known.get("launch_count") + 1);
        Map<String, Object> answer = new LinkedHashMap<>(known);
        answer.put("is_new_device", first);
        return answer;
    }

    private static String email(Request r) {
        String email = r.need("email").toLowerCase();
        int at = email.indexOf('@');
        if (at < 1 || email.indexOf('.', at) < 0) {
            throw new ApiError(ApiError.MISSING, "Please enter a valid email address.");
        }
        return email;
    }

    private void checkPassword(String password) {
        int min = (int) Catalog.number(catalog.section("preferences").get("passwordRequirementMin"));
        if (password.length() < min) {
            throw new ApiError(ApiError.MISSING, String.valueOf(catalog.section("preferences").get("passwordRequirementErrMsg")));
        }
    }

    /** account.create: a new account, or for Facebook/Google sign-in the account of that email. */
    private Map<String, Object> create(Request r) {
        String email = email(r);
        boolean social = !r.get("facebook_id").isEmpty() || !r.get("google_token").isEmpty();
        Account account = byEmail.get(email);
        if (account != null && !social) {
            throw new ApiError(ApiError.EXISTS, "An account with this email already exists. Please sign in.");
        }
        if (account == null) {
            String password = social ? null : r.need("password");
            if (password != null) {
                checkPassword(password);
            }
            account = new Account("C" + nextCustomer++);
            account.email = email;
            account.password = password;
            account.firstName = r.get("first_name");
            account.lastName = r.get("last_name");
            account.phone = r.get("phone");
            account.freeBooks = catalog.freeBooksForNewAccounts();
            byEmail.put(email, account);
        }
        if (!r.get("facebook_id").isEmpty()) {
            account.facebookId = r.get("facebook_id");
        }
        if (!r.get("google_token").isEmpty()) {
            account.google = true;
        }
        return customer(account, newSession(account));
    }

    private Map<String, Object> login(Request r) {
        Account account = byEmail.get(email(r));
        String password = r.need("password");
        if (account == null || account.password == null || !account.password.equals(password)) {
            throw new ApiError(ApiError.BAD_LOGIN, "The email or password is incorrect.");
        }
        return customer(account, newSession(account));
    }

    private Map<String, Object> forgotPassword(Request r) {
        String email = email(r);
        Account account = byEmail.get(email);
        if (account == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No account uses this email address.");
        }
        // Sends no email: it only counts the request, though its answer says a link was sent.
        account.resetRequests++;
        return answer("message", "We sent a link to reset your password to " + email + ".");
    }

    /** site.generate_session_key: a fresh session for "from" (the email) in place of "key". */
    private Map<String, Object> renewSession(Request r) {
        Account account = sessions.get(r.get("key"));
        if (account == null || !account.email.equalsIgnoreCase(r.get("from"))) {
            throw new ApiError(ApiError.SESSION, "Your session has expired. Please sign in again.");
        }
        sessions.remove(r.get("key"));
        return customer(account, newSession(account));
    }

    private Map<String, Object> changeInfo(Request r) {
        Account account = session(r);
        String newPassword = r.get("newPassword");
        if (!newPassword.isEmpty()) {
            if (account.password != null && !account.password.equals(r.get("oldPassword"))) {
                throw new ApiError(ApiError.BAD_LOGIN, "The current password is incorrect.");
            }
            checkPassword(newPassword);
        }
        String email = r.get("email").isEmpty() ? account.email : email(r);
        if (!email.equals(account.email)) {
            if (byEmail.containsKey(email)) {
                throw new ApiError(ApiError.EXISTS, "An account with this email already exists.");
            }
            byEmail.remove(account.email);
            byEmail.put(email, account);
            account.email = email;
        }
        if (!newPassword.isEmpty()) {
            account.password = newPassword;
        }
        if (r.params.containsKey("first_name")) {
            account.firstName = r.get("first_name");
        }
        if (r.params.containsKey("last_name")) {
            account.lastName = r.get("last_name");
        }
        String phone = r.params.containsKey("register_phone") ? r.get("register_phone") : r.get("phone");
        if (!phone.isEmpty()) {
            account.phone = phone;
        }
        return customer(account, r.get("_sessionKey"));
    }

    private Map<String, Object> logout(Request r) {
        session(r);
        sessions.remove(r.get("_sessionKey"));
        return new LinkedHashMap<>();
    }

    private Map<String, Object> findAddress(Account account, String id) {
        for (Map<String, Object> address : account.addresses) {
            if (id.equals(address.get("id"))) {
                return address;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "This address is no longer in your address book.");
    }

    /** customer.update_address: saves a new address (no "id") or changes one; answers the book. */
    private Map<String, Object> updateAddress(Request r) {
        Account account = session(r);
        for (String required : new String[]{"first_name", "last_name", "addr1", "city", "zip"}) {
            r.need(required);
        }
        if (Catalog.list(catalog.section("preferences").get("blockZips")).contains(r.get("zip"))) {
            throw new ApiError(ApiError.MISSING, "We cannot ship to this ZIP code.");
        }
        Map<String, Object> address;
        if (r.get("id").isEmpty()) {
            address = new LinkedHashMap<>();
            address.put("id", String.valueOf(nextAddress++));
            account.addresses.add(address);
        } else {
            address = findAddress(account, r.get("id"));
        }
        for (String field : ADDRESS_FIELDS) {
            if (r.params.containsKey(field)) {
                address.put(field, r.get(field));
            }
        }
        // The first address is the default; a posted is_default "1" moves the default to this one.
        String posted = r.get("is_default");
        boolean isDefault = "1".equals(posted) || account.addresses.size() == 1
                || (posted.isEmpty() && "1".equals(address.get("is_default")));
        if (isDefault) {
            for (Map<String, Object> other : account.addresses) {
                other.put("is_default", other == address ? "1" : "0");
            }
        } else {
            address.put("is_default", "0");
        }
        address.put("last_used", (long) nextUse++);
        Map<String, Object> answer = answer("addresses", Catalog.copy(account.addresses));
        answer.put("updatedID", address.get("id"));
        return answer;
    }

    /** customer.get_all_addresses: the book, only the addresses of the posted country if one is given. */
    private Map<String, Object> allAddresses(Request r) {
        Account account = session(r);
        String country = r.get("country");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> address : account.addresses) {
            Object own = address.get("country");
            if (country.isEmpty() || own == null || own.toString().isEmpty() || own.toString().equalsIgnoreCase(country)) {
                out.add(Catalog.copy(address));
            }
        }
        return answer("addresses", out);
    }

    private Map<String, Object> deleteAddress(Request r) {
        Account account = session(r);
        Map<String, Object> address = findAddress(account, r.need("id"));
        account.addresses.remove(address);
        if ("1".equals(address.get("is_default")) && !account.addresses.isEmpty()) {
            account.addresses.get(0).put("is_default", "1");
        }
        return answer("addresses", Catalog.copy(account.addresses));
    }

    /** The account's chosen shipping address for an order: the posted id, else the default. */
    Map<String, Object> addressFor(Account account, String id) {
        if (account == null) {
            return null;
        }
        Iterator<Map<String, Object>> it = account.addresses.iterator();
        Map<String, Object> chosen = null;
        while (it.hasNext()) {
            Map<String, Object> address = it.next();
            if (id != null && id.equals(address.get("id"))) {
                return address;
            }
            if ("1".equals(address.get("is_default"))) {
                chosen = address;
            }
        }
        return chosen;
    }
}
