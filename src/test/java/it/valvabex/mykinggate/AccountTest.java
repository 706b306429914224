/*
 * Tests the account flows end to end against the test server: login, registration, password
 * recovery, the mailed confirmation link, the profile, logout and deleting all data. Each test
 * drives real activities by tapping views found by their id name or visible text and typing into
 * fields. It then checks both what the user sees (toasts, started activities, text views) and what
 * was kept, either in the server's recorded requests, users and mails or in the user stored in
 * preferences. Answers from the network arrive asynchronously, so those checks poll with
 * Host.waitFor and a timeout in milliseconds.
 */
package it.valvabex.mykinggate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import entita.Utente;
import host.Host;
import model.Utils;

public class AccountTest extends AppTestBase {

    @Test
    public void loginOpensTheMainScreenStoresTheUserAndConnectsMqtt() {
        login("anna@example.com");
        // The user saved in preferences by the login is read back, since its id and token are what
        // the app goes on to use for MQTT and REST.
        Utente stored = Utils.getObjectFromPrefs(app, Utente.class);
        assertEquals("anna@example.com", stored.getEmail());
        assertNotNull(stored.getToken());
        // The app subscribes to the topic "user_" plus the stored user's id once MQTT connects,
        // which happens after login returns, hence the wait.
        assertTrue(Host.waitFor(() -> server.broker.subscribed.contains("user_" + stored.getId()), 10000));
        // The automation list is fetched with the stored token as the access_token query
        // parameter; startsWith allows further parameters after it.
        assertTrue(Host.waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /api/automation?access_token=" + stored.getToken())), 10000));
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersMessageForAWrongPassword() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        LoginActivity login = launch(LoginActivity.class);
        type(login, "edit_email", "anna@example.com");
        // With the password still empty the form is refused on the phone, so the toast is already
        // there and no wait is needed.
        tap(login, "Accedi");
        assertEquals(app.getString(R.string.compila_campi), toast());
        type(login, "edit_password", "sbagliata");
        tap(login, "Accedi");
        // A wrong password is rejected by the server, and its own message is shown as the toast
        // text.
        assertTrue(Host.waitFor(() -> toast().equals("Password errata"), 10000));
        // After the refusal no screen was started and no user was stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(Utils.getObjectFromPrefs(app, Utente.class));
    }

    /**
     * Fills all five registration fields but ticks neither checkbox and taps nothing, so each
     * caller decides how the attempt ends.
     */
    private RegistrazioneActivity fillRegistration(String mail, String password, String repeat) {
        RegistrazioneActivity reg = launch(RegistrazioneActivity.class);
        type(reg, "edit_nome", "Anna");
        type(reg, "edit_cognome", "Rossi");
        type(reg, "edit_email", mail);
        type(reg, "edit_password", password);
        type(reg, "edit_ripeti_password", repeat);
        return reg;
    }

    @Test
    public void registrationSendsTheUserAndFillsInTheLoginForm() {
        LoginActivity login = launch(LoginActivity.class);
        tap(login, "Registrati");
        // The intent is peeked before next() takes the new screen, so that the registration's
        // result can be routed back to it at the end.
        Intent asked = shadowOf(login).peekNextStartedActivity();
        RegistrazioneActivity reg = (RegistrazioneActivity) next();
        type(reg, "edit_nome", "Anna");
        type(reg, "edit_cognome", "Rossi");
        type(reg, "edit_email", "anna@example.com");
        type(reg, "edit_password", "segreta");
        type(reg, "edit_ripeti_password", "segreta");
        tap(reg, "tos_checkbox");
        tap(reg, "privacy_checkbox");
        tap(reg, "register_button");
        // A successful registration is recognised by the appearance of ho_capito_button.
        assertTrue(Host.waitFor(() -> Host.find(reg, "ho_capito_button") != null, 10000));
        // The new account exists on the server but is not yet confirmed (false).
        assertTrue(server.hasUser("anna@example.com", false));
        tap(reg, "ho_capito_button");
        assertTrue(reg.isFinishing());
        // Robolectric does not deliver activity results by itself, so the registration's result
        // code and intent are handed to the login screen here, which then fills in the email and
        // the password.
        shadowOf(login).receiveResult(asked, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertEquals("anna@example.com", ((TextView) login.findViewById(R.id.edit_email)).getText().toString());
        assertEquals("segreta", ((TextView) login.findViewById(R.id.edit_password)).getText().toString());
    }

    @Test
    public void accentedLettersReachTheServerAsTyped() {
        RegistrazioneActivity reg = fillRegistration("zoe@example.com", "perché", "perché");
        // The name is overwritten after fillRegistration so that it holds a letter with a
        // diaeresis.
        type(reg, "edit_nome", "Zoë");
        tap(reg, "tos_checkbox");
        tap(reg, "privacy_checkbox");
        tap(reg, "register_button");
        assertTrue(Host.waitFor(() -> Host.find(reg, "ho_capito_button") != null, 10000));
        // The request body must contain the literal characters of the name, so an escaped form of
        // the accented letter would not match.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /api/user/signin") && r.contains("\"name\":\"Zoë\"")));
        server.addUser("anna@example.com", "perché", "Anna", "Rossi");
        LoginActivity login = launch(LoginActivity.class);
        type(login, "edit_email", "anna@example.com");
        type(login, "edit_password", "perché");
        tap(login, "Accedi");
        // Logging in with the accented password reaches the main screen, so it was sent as typed.
        assertEquals(MainActivity.class, awaitNext().getClass());
    }

    @Test
    public void theTermsAndThePrivacyLinksOpenTheirOwnPages() {
        RegistrazioneActivity reg = launch(RegistrazioneActivity.class);
        tap(reg, "tos_parent");
        // getNextStartedActivity removes the intent it returns, so the next call sees only the
        // privacy link's intent.
        assertTrue(shadowOf(reg).getNextStartedActivity().getDataString().endsWith("/it/general"));
        tap(reg, "privacy_parent");
        assertTrue(shadowOf(reg).getNextStartedActivity().getDataString().endsWith("/it/privacy"));
    }

    @Test
    public void registrationRefusesBadInput() {
        RegistrazioneActivity reg = fillRegistration("anna@example.com", "segreta", "segreta");
        // The register button stays disabled until both the terms and the privacy checkboxes are
        // ticked.
        assertFalse(reg.findViewById(R.id.register_button).isEnabled());
        tap(reg, "tos_checkbox");
        assertFalse(reg.findViewById(R.id.register_button).isEnabled());
        tap(reg, "privacy_checkbox");
        type(reg, "edit_email", "anna@");
        tap(reg, "register_button");
        // A malformed email is caught before the passwords are compared.
        assertEquals(app.getString(R.string.email_non_valida), toast());
        type(reg, "edit_email", "anna@example.com");
        type(reg, "edit_ripeti_password", "diversa");
        tap(reg, "register_button");
        assertEquals(app.getString(R.string.password_non_coincidono), toast());
        // The account is created on the server only now, so the final attempt fails on the
        // server's duplicate check rather than on the phone.
        server.addUser("anna@example.com", "altra", "Anna", "Bianchi");
        type(reg, "edit_ripeti_password", "segreta");
        tap(reg, "register_button");
        assertTrue(Host.waitFor(() -> toast().equals("Esiste già un utente con questa email"), 10000));
    }

    @Test
    public void passwordRecoverySendsTheMailOrSaysWhyNot() {
        server.addUser("anna@example.com", "segreta", "Anna", "Rossi");
        LoginActivity login = launch(LoginActivity.class);
        tap(login, "Password dimenticata?");
        tap(login, "button_invia_email");
        // An empty recovery field is refused on the phone with the same message the login form
        // uses.
        assertEquals(app.getString(R.string.compila_campi), toast());
        type(login, "text_email_recupero", "nessuno@example.com");
        tap(login, "button_invia_email");
        // An unknown address gets the server's "user not found" message.
        assertTrue(Host.waitFor(() -> toast().equals("Utente non trovato"), 10000));
        tap(login, "Password dimenticata?");
        type(login, "text_email_recupero", "anna@example.com");
        tap(login, "button_invia_email");
        assertTrue(Host.waitFor(() -> toast().equals(app.getString(R.string.controlla_email)), 10000));
        // The mail the server sent to the account holds a reset link.
        assertTrue(server.lastMail("anna@example.com").contains("/reset?"));
    }

    @Test
    public void theMailedLinkConfirmsTheAccountAndLeadsToLogin() {
        // signUp leaves the account unconfirmed and mails the confirmation link that lastMail
        // returns, which is then opened as a VIEW intent the way a mail app would open it.
        server.signUp("anna@example.com", "segreta", "Anna", "Rossi");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.lastMail("anna@example.com")));
        SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class, link).setup().get();
        assertTrue(Host.waitFor(() -> Host.find(schema, app.getString(R.string.account_confermato)) != null, 10000));
        // Opening the link confirmed the account on the server.
        assertTrue(server.hasUser("anna@example.com", true));
        tap(schema, "button_riporova");
        assertEquals(LoginActivity.class, next().getClass());
    }

    @Test
    public void retryingARefusedLinkAsksForTheSameLinkAgain() {
        // The token "usato" is one the server refuses.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url() + "/validate?token=usato"));
        SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class, link).setup().get();
        assertTrue(Host.waitFor(() -> Host.find(schema, "Link non valido") != null, 10000));
        tap(schema, "button_riporova");
        // Waits for exactly two recorded requests, the original one and the retry, and for the
        // retry button to be back.
        assertTrue(Host.waitFor(() -> server.requests.size() == 2 && Host.find(schema, "button_riporova") != null, 10000));
        // The retry repeats the first request exactly.
        assertEquals(server.requests.get(0), server.requests.get(1));
        assertTrue(Host.find(schema, "Link non valido") != null);
    }

    @Test
    public void profileShowsTheStoredUser() {
        MainActivity main = login("anna@example.com");
        tap(main, "text_left");
        Utente u = Utils.getObjectFromPrefs(app, Utente.class);
        assertEquals("Anna Rossi", ((TextView) main.findViewById(R.id.text_nome)).getText().toString());
        assertEquals("anna@example.com", ((TextView) main.findViewById(R.id.text_email)).getText().toString());
        // The displayed user id ends with the stored user's binary id.
        assertTrue(((TextView) main.findViewById(R.id.text_id_utente)).getText().toString().endsWith(u.getId_binary()));
        // A new account owns no automations, so the total reads 0.
        assertEquals("0", ((TextView) main.findViewById(R.id.num_totali)).getText().toString());
    }

    @Test
    public void logoutForgetsTheUser() {
        MainActivity main = login("anna@example.com");
        settle();   // the main screen's loads are back before the user leaves
        tap(main, "text_left");
        tap(main, "button_logout");
        assertNull(Utils.getObjectFromPrefs(app, Utente.class));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, next().getClass());
    }

    @Test
    public void deletingAllDataRemovesTheUserOnTheServerThenLogsOut() {
        MainActivity main = login("anna@example.com");
        settle();   // the main screen's loads are back before the user leaves
        tap(main, "text_left");
        // A long press on the profile header asks for confirmation before deleting the data, and
        // button_ok confirms it.
        main.findViewById(R.id.header_profile).performLongClick();
        tap(main, "button_ok");
        Activity next = awaitNext();
        assertEquals(LoginActivity.class, next.getClass());
        // Deleting the data removed the account from the server as well as the user stored on the
        // phone.
        assertFalse(server.hasUser("anna@example.com", true));
        assertNull(Utils.getObjectFromPrefs(app, Utente.class));
        assertEquals(app.getString(R.string.dati_eliminati), toast());
    }
}
