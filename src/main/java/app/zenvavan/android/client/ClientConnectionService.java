/*
 * Telecom ConnectionService for the client: it builds a ClientConnection for each incoming or
 * outgoing call and publishes it through the shared static Client.connection, then calls
 * Client.changed so the rest of the client can react. An incoming call gets the caller's address
 * and optional display name and is set ringing. An outgoing call is set dialing, its number and
 * optional SIM index are sent to the host as a "dial" message over Client.link, the service is
 * marked in call and the call screen is opened. The failure callbacks only log, and the incoming
 * one also clears Client.callId.
 */
package app.zenvavan.android.client;

import android.content.Intent;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.annotation.Nullable;

import kotlin.Pair;

/**
 * Telecom connection service: creates the {@link ClientConnection}s for
 * incoming and outgoing calls and hands them to {@link Client}.
 */
public final class ClientConnectionService extends ConnectionService {

    @Override
    public @Nullable Connection onCreateIncomingConnection(
            @Nullable android.telecom.PhoneAccountHandle connectionManagerPhoneAccount,
            @Nullable ConnectionRequest request) {
        // Client is initialised with this service before any Client state is read or written
        // below.
        Client.INSTANCE.init(this);
        ClientConnection connection = new ClientConnection(this, true);
        connection.setAddress(
                request == null ? null : request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // With an empty callName no display name is set and Telecom shows only the address.
        if (!Client.callName.isEmpty()) {
            connection.setCallerDisplayName(
                    Client.callName, TelecomManager.PRESENTATION_ALLOWED);
        }
        connection.setRinging();

        // The connection is stored before changed() runs, so anything reacting to the change
        // already sees the new call.
        Client.connection = connection;
        Client.changed();
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(
            @Nullable android.telecom.PhoneAccountHandle connectionManagerPhoneAccount,
            @Nullable ConnectionRequest request) {
        Client.INSTANCE.log("Telecom refused the ring (another call on this phone)");
        // Telecom did not accept the ring, so the pending call id is dropped.
        Client.callId = null;
    }

    @Override
    public @Nullable Connection onCreateOutgoingConnection(
            @Nullable android.telecom.PhoneAccountHandle connectionManagerPhoneAccount,
            @Nullable ConnectionRequest request) {
        Client.INSTANCE.init(this);
        ClientConnection connection = new ClientConnection(this, false);
        connection.setAddress(
                request == null ? null : request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        connection.setDialing();
        Client.connection = connection;

        // The system dialer placed the call: ask the host to dial the number.
        Uri address = request == null ? null : request.getAddress();
        // For an address such as tel:5551234 this yields "5551234"; a missing request or address
        // falls through to the empty string.
        String number = address == null ? null : address.getSchemeSpecificPart();
        if (number == null) {
            number = "";
        }
        ClientLink link = Client.link;
        // Without a link no dial is sent, but the connection still stays in the dialing state and
        // is still returned.
        if (link != null) {
            Integer sim = null;
            if (request != null && request.getExtras() != null) {
                // A missing extra reads as the default -1, leaving sim null; an extra of 1 sends
                // sim=1.
                int simIndex = request.getExtras().getInt("app.zenvavan.android.SIM", -1);
                if (simIndex >= 0) {
                    sim = simIndex; // -1 = no SIM chosen
                }
            }
            link.send("dial", new Pair("number", number), new Pair("sim", sim));
        }
        Client.INSTANCE.log("dialing");
        ClientService service = Client.service;
        if (service != null) {
            service.setInCall(true);
        }
        Client.changed();
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context rather than from an Activity.
        startActivity(new Intent(this, ClientCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return connection;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(
            @Nullable android.telecom.PhoneAccountHandle connectionManagerPhoneAccount,
            @Nullable ConnectionRequest request) {
        Client.INSTANCE.log("Telecom refused the outgoing call");
    }
}
