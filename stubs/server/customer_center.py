#!/usr/bin/env python3
"""Stand-in for the customer-center server the app talks to (https://customercenter.example/cp/).

Serves the mobile-api endpoints the app calls, over HTTPS on 127.0.0.1:443, from the accounts,
banners and toggles in data.json. Paths under /_stub/ let tests read and change its state.

Usage: python3 stubs/server/customer_center.py [--keystore P12] [--data JSON] [--port N]
The keystore (default <repo>/target/stub-server.p12, or $STUB_KEYSTORE) is made with keytool when
missing; it also serves as the Java trust store for the certificate.
"""
import argparse
import base64
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.dirname(os.path.dirname(HERE))
HOSTS = ["customercenter.example", "customercenter-test.example", "customercenter-user.example"]
STOREPASS = "changeit"
RESET_KEY_LIFETIME = 24 * 3600
ERROR_500_PAGE = ("<!DOCTYPE html><html><head><title>500 Error Page</title></head>"
                  "<body><h1>500 Error Page</h1><p>Something went wrong on our end.</p></body></html>")


class State:
    """Everything the server knows; guarded by one lock."""

    def __init__(self, data_path):
        self.lock = threading.Lock()
        self.data_path = data_path
        self.reset()

    def reset(self):
        with open(self.data_path, encoding="utf-8") as f:
            self.data = json.load(f)
        self.tokens = {}       # Authorization value -> account email
        self.reset_keys = {}   # emailed key -> {"email", "expires"}
        self.reset_tokens = {} # token from retrieve-reset-password-info -> {"email", "key"}
        self.outbox = []
        self.checkpoints = []
        self.agreements = []
        self.requests = []

    def account(self, email):
        for account in self.data.get("accounts", []):
            if email is not None and account["email"].lower() == email.strip().lower():
                return account
        return None

    def snapshot(self):
        return {"outbox": self.outbox, "checkpoints": self.checkpoints, "agreements": self.agreements,
                "requests": self.requests, "data": self.data}


def digits(text):
    return re.sub(r"[^0-9]", "", text or "")


def pdf_escape(text):
    return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")


def id_card_pdf(lines):
    """A one-page PDF showing lines of text."""
    text = "BT /F1 12 Tf 72 720 Td 16 TL " + " ".join("(%s) '" % pdf_escape(l) for l in lines) + " ET"
    objects = [
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
        "/Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    out = b"%PDF-1.4\n"
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (number, body)).encode("latin-1")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode("latin-1")
    out += "".join("%010d 00000 n \n" % o for o in offsets).encode("latin-1")
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode("latin-1")
    return out


def offline_documents(account):
    """The account's documents in the shape the app stores for offline use."""
    vehicles = {v["vin"]: v for v in account.get("vehicles", [])}
    documents = []
    for doc in account.get("documents", []):
        vehicle = vehicles[doc["vin"]]
        names = " & ".join("%s %s" % (n["firstName"], n["lastName"]) for n in vehicle["namedInsureds"])
        pdf = id_card_pdf([
            "Certificate of Insurance - Identification Card",
            "Named insured: " + names,
            "Policy number: " + vehicle["policyNumber"],
            "Effective: %s to %s" % (doc["effectiveDate"], doc["expirationDate"]),
            "Vehicle: %s %s %s" % (vehicle["year"], vehicle["make"], vehicle["model"]),
            "VIN: " + vehicle["vin"],
            "Agency: %s, %s" % (doc["agency"]["name"], doc["agency"]["phoneNumber"]),
        ])
        documents.append({
            "mostRecentCertificateOfInsurance": base64.b64encode(pdf).decode("ascii"),
            "vehicle": {k: vehicle[k] for k in ("make", "year", "model", "vin", "namedInsureds")},
            "policyProduct": {
                "effectiveDate": doc["effectiveDate"],
                "expirationDate": doc["expirationDate"],
                "formattedPolicyNumber": vehicle["policyNumber"],
                "lobDescription": doc["lobDescription"],
                "policyNumber": digits(vehicle["policyNumber"]),
            },
            "agencyInfo": doc["agency"],
        })
    return documents


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None  # set in main

    def log_message(self, format, *args):
        pass

    # -- plumbing --

    def handle_any(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        self.text = raw.decode("utf-8", "replace")
        route = ROUTES.get((self.command, url.path))
        with self.state.lock:
            if not url.path.startswith("/_stub/"):
                self.state.requests.append({"method": self.command, "path": url.path, "query": self.query,
                                            "headers": dict(self.headers.items()), "body": self.text})
                del self.state.requests[:-100]
            if route is None:
                return self.send(404, {"error": "not found"})
            try:
                route(self)
            except (ValueError, KeyError, TypeError, AttributeError) as e:
                self.send(400, {"error": "bad request: %s" % e})

    do_GET = do_POST = do_PUT = handle_any

    def body(self):
        value = json.loads(self.text or "{}")
        if not isinstance(value, dict):
            raise ValueError("expected a JSON object")
        return value

    def send(self, status, payload, content_type="application/json; charset=utf-8", headers=None):
        data = payload if isinstance(payload, bytes) else (
            payload.encode("utf-8") if isinstance(payload, str) else json.dumps(payload).encode("utf-8"))
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def root(self):
        host = (self.headers.get("Host") or HOSTS[0]).split(":")[0]
        return "https://%s/cp/" % host

    def signed_in(self):
        """The account of the request's Authorization token, or None after answering 401."""
        account = self.state.account(self.state.tokens.get(self.headers.get("Authorization") or ""))
        if account is None:
            self.send(401, {"error": "not signed in"})
        return account

    # -- sign-in and account data --

    def login(self):
        data = self.state.data
        if data.get("requireGuardToken") and not self.headers.get("X-Guard-Token"):
            return self.send(403, {"error": "request blocked"})
        body = self.body()
        account = self.state.account(body.get("username"))
        if account is None or body.get("password") != account["password"]:
            return self.send(401, ["Invalid username or password."])
        if account.get("failing"):
            return self.send(200, ERROR_500_PAGE, "text/html; charset=utf-8")
        token = "Bearer " + secrets.token_urlsafe(24)
        self.state.tokens[token] = account["email"]
        self.send(200, [{"profileId": account["profileId"], "username": account["email"],
                         "userAgreementAccepted": account.get("agreementAccepted", False)}],
                  headers={"Authorization": token, "X-Guard-Challenge": secrets.token_hex(8)})

    def login_messages(self):
        self.send(200, self.state.data.get("loginMessages", {"INFORMATION": [], "WARNING": []}))

    def required_version(self):
        self.send(200, self.state.data["requiredVersion"])

    def user_agreement(self):
        account = self.signed_in()
        if account:
            account["agreementAccepted"] = True
            self.state.agreements.append({"email": account["email"], "time": time.time()})
            self.send(200, {"accepted": True})

    def documents(self):
        account = self.signed_in()
        if account:
            self.send(200, offline_documents(account))

    def vehicles(self):
        account = self.signed_in()
        if account:
            self.send(200, {"vehicles": account.get("vehicles", [])})

    def rts_status(self):
        if self.signed_in():
            self.send(200, {"android": bool(self.state.data["toggles"]["rtsUnavailable"])})

    def honk_information(self):
        account = self.signed_in()
        if not account:
            return
        url = self.state.data.get("honkSdkUrl")
        if url is None:
            # no roadside partner configured: the answer carries no address
            return self.send(200, {})
        policy = self.query.get("policyNumber", "")
        if policy:
            if policy not in [digits(v["policyNumber"]) for v in account.get("vehicles", [])]:
                return self.send(404, {"error": "no such policy"})
            url += "&policy=" + policy
        self.send(200, {"sdkUrl": url})

    def reveal_honk(self):
        if self.signed_in():
            self.send(200, {"isHonkAvailable": bool(self.state.data["toggles"]["honkAvailable"])})

    def reveal_safelite(self):
        if self.signed_in():
            self.send(200, "true" if self.state.data["toggles"]["safelite"] else "false", "text/plain; charset=utf-8")

    def checkpoint(self):
        try:
            body = json.loads(self.text)
        except ValueError:
            body = self.text
        self.state.checkpoints.append({"query": self.query, "body": body, "time": time.time()})
        self.send(200, {"logged": True})

    # -- password reset --

    def send_reset_email(self):
        account = self.state.account(self.body().get("emailAddress"))
        if account is None:
            return self.send(404, {"error": "No account uses that email address."})
        key = secrets.token_hex(16)
        self.state.reset_keys[key] = {"email": account["email"], "expires": time.time() + RESET_KEY_LIFETIME}
        mail = {"to": account["email"], "subject": "Reset your password",
                "link": self.root() + "update-password?key=" + key}
        self.state.outbox.append(mail)
        print("OUTBOX to=%s link=%s" % (mail["to"], mail["link"]), flush=True)
        self.send(200, {"sent": True})

    def reset_info(self):
        key = self.body().get("key") or ""
        entry = self.state.reset_keys.get(key)
        account = self.state.account(entry["email"]) if entry and entry["expires"] > time.time() else None
        if account is None:
            return self.send(200, {"securityQuestionText": None, "token": None, "profileId": None})
        token = secrets.token_hex(16)
        self.state.reset_tokens[token] = {"email": account["email"], "key": key}
        self.send(200, {"securityQuestionText": account["securityQuestion"], "token": token,
                        "profileId": account["profileId"]})

    def reset_account(self, body):
        """The account a reset token and profileId belong to, or None after answering 403."""
        entry = self.state.reset_tokens.get(body.get("token") or "")
        account = self.state.account(entry["email"]) if entry else None
        profile = self.query.get("profileId", str(body.get("profileId")))
        if (account is None or str(body.get("profileId")) != str(account["profileId"])
                or profile != str(account["profileId"])):
            self.send(403, {"error": "reset session not valid"})
            return None
        return account

    @staticmethod
    def answer_matches(account, answer):
        return (answer or "").strip().lower() == account["securityAnswer"].strip().lower()

    def check_answer(self):
        body = self.body()
        account = self.reset_account(body)
        if account:
            correct = self.answer_matches(account, body.get("securityAnswer"))
            reply = {"answerCorrect": correct,
                     "errorMessage": None if correct else "The answer you entered does not match our records."}
            if correct:  # a wrong answer does not reveal the account's username
                reply["username"] = account["email"]
            self.send(200, reply)

    def update_password(self):
        body = self.body()
        account = self.reset_account(body)
        if not account:
            return
        if not self.answer_matches(account, body.get("securityAnswer")) or not body.get("newPassword"):
            return self.send(400, {"error": "password not changed"})
        account["password"] = body["newPassword"]
        key = self.state.reset_tokens.pop(body["token"])["key"]
        self.state.reset_keys.pop(key, None)
        self.send(200, {"passwordUpdated": True})

    # -- control surface for tests --

    def stub_state(self):
        self.send(200, self.state.snapshot())

    def stub_reset(self):
        self.state.reset()
        self.send(200, {"reset": True})

    def stub_data(self):
        self.state.data = self.body()
        self.send(200, {"replaced": True})


ROUTES = {
    ("POST", "/cp/mobile-api/login"): Handler.login,
    ("GET", "/cp/mobile-api/login-messages"): Handler.login_messages,
    ("GET", "/cp/mobile-api/required-version"): Handler.required_version,
    ("PUT", "/cp/v2/mobile-api/user-agreement"): Handler.user_agreement,
    ("GET", "/cp/v2/mobile-api/offline-documents"): Handler.documents,
    ("GET", "/cp/v2/mobile-api/quest-rts"): Handler.vehicles,
    ("GET", "/cp/v2/mobile-api/quest-rts/check-toggle-status"): Handler.rts_status,
    ("GET", "/cp/mobile-api/honk-sdk-information"): Handler.honk_information,
    ("GET", "/cp/mobile-api/reveal-honk"): Handler.reveal_honk,
    ("GET", "/cp/mobile-api/reveal-safelite"): Handler.reveal_safelite,
    ("POST", "/cp/mobile-api/checkpoint"): Handler.checkpoint,
    ("POST", "/cp/mobile-api/send-reset-password-email"): Handler.send_reset_email,
    ("POST", "/cp/mobile-api/retrieve-reset-password-info"): Handler.reset_info,
    ("POST", "/cp/mobile-api/check-security-answer"): Handler.check_answer,
    ("POST", "/cp/mobile-api/update-password"): Handler.update_password,
    ("GET", "/_stub/state"): Handler.stub_state,
    ("POST", "/_stub/reset"): Handler.stub_reset,
    ("POST", "/_stub/data"): Handler.stub_data,
}


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        pass  # a client that drops the connection, or a bare port probe, is not worth a trace


def ensure_certificate(keystore):
    """Makes the keystore with keytool if missing, and returns a PEM (key and certificate) of it."""
    if not os.path.exists(keystore):
        os.makedirs(os.path.dirname(keystore), exist_ok=True)
        subprocess.run(["keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=" + HOSTS[0],
                        "-ext", "SAN=" + ",".join("dns:" + h for h in HOSTS),
                        "-storetype", "PKCS12", "-storepass", STOREPASS, "-keypass", STOREPASS,
                        "-keystore", keystore], check=True, capture_output=True)
    pem = os.path.splitext(keystore)[0] + ".pem"
    subprocess.run(["openssl", "pkcs12", "-in", keystore, "-nodes", "-passin", "pass:" + STOREPASS,
                    "-out", pem], check=True, capture_output=True)
    return pem


def main():
    parser = argparse.ArgumentParser(description="Stand-in customer-center server")
    parser.add_argument("--keystore", default=os.environ.get("STUB_KEYSTORE",
                                                             os.path.join(REPO, "target", "stub-server.p12")))
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()

    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(ensure_certificate(args.keystore))
    Handler.state = State(args.data)
    server = Server((args.host, args.port), Handler)
    # The handshake runs in each connection's thread, on its first read.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("customer-center stand-in on https://%s:%d/cp/ (data %s)" % (args.host, args.port, args.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
