-- Configuration of the real XMPP server (Debian's prosody) that the chat app talks to on this
-- machine: client connections on 127.0.0.1:5222 without TLS, domain messenger.example, in-band
-- account registration, group chats at conference.messenger.example. Started by start.sh beside
-- this file; data, pid and log live under /tmp/prosody-elnetec.

pidfile = "/tmp/prosody-elnetec/prosody.pid"
data_path = "/tmp/prosody-elnetec/data"
certificates = "/tmp/prosody-elnetec/certs"
log = {
    info = "/tmp/prosody-elnetec/prosody.log";
    error = "/tmp/prosody-elnetec/prosody.err";
}

-- Only local client connections; no server-to-server, no HTTP.
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
s2s_interfaces = { }
http_ports = { }
https_ports = { }

modules_enabled = {
    "roster";
    "saslauth";
    "disco";
    "register";
    "blocklist";
    "presence";
    "message";
    "iq";
    "ping";
    "time";
    "version";
    "vcard_legacy";
    "offline";
    "posix";
}
modules_disabled = { "s2s"; "tls"; }

-- No TLS: plain c2s with plain-text passwords over the loopback interface only.
c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

-- In-band registration (XEP-0077): the app creates its XMPP accounts itself.
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 1000

VirtualHost "messenger.example"

Component "conference.messenger.example" "muc"
    restrict_room_creation = false
    muc_room_default_public = false
    muc_room_default_members_only = true
    muc_room_default_persistent = true
    -- members read the room's owner and member lists (the group screens list and probe them)
    muc_room_default_public_jids = true
