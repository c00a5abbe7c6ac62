-- Stand-in chat server for SeaFight: Debian's prosody, on 127.0.0.1:5222 only.
-- stubs/servers.sh writes this file to target/servers with @DIR@ set to that folder.
-- Players are user@localhost; the game server logs in as ztlabs.seafight@gmail.com.

run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/prosody-data"
log = { info = "@DIR@/prosody.log", error = "@DIR@/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = true
allow_unencrypted_plain_auth = false
authentication = "internal_plain"

modules_enabled = { "roster", "legacyauth", "saslauth", "tls", "presence", "message", "iq", "disco", "register" }
-- New players may make their account from the app (ConnectionService's register).
allow_registration = true
modules_disabled = { "s2s" }

certificates = "@DIR@"
ssl = {
    key = "@DIR@/localhost.key";
    certificate = "@DIR@/localhost.crt";
}

VirtualHost "localhost"
VirtualHost "gmail.com"
