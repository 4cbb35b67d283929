/*
 * Builds and drives the app's single screen entirely in code: render() clears the root layout and
 * rebuilds every section from current state, which is the tunnel phase from VpnState, the picked
 * config name in shared preferences, the session and loaded account, and the last probe. Network,
 * file and account calls run one at a time on a single worker thread through background(), whose
 * results return to the main thread and trigger another render. Connecting asks the system for VPN
 * consent first and then starts TunnelService with the picked config name. VpnState callbacks
 * rerender the screen and, once the tunnel is up, start a quick probe through it.
 */
package eu.solridor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import eu.solridor.vpn.auth.AuthApi;
import eu.solridor.vpn.auth.AuthException;
import eu.solridor.vpn.auth.AuthSession;
import eu.solridor.vpn.auth.Countries;
import eu.solridor.vpn.auth.FallbackTransport;
import eu.solridor.vpn.auth.GoogleSignIn;
import eu.solridor.vpn.auth.TokenStore;
import eu.solridor.vpn.update.InstallStatusActivity;
import eu.solridor.vpn.update.Updater;
import eu.solridor.vpn.vpn.AppRules;
import eu.solridor.vpn.vpn.ConfigStore;
import eu.solridor.vpn.vpn.TunnelService;
import eu.solridor.vpn.vpn.VpnState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Единственный экран приложения; виды строятся в коде. */
public final class MainActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell a config file pick apart from the VPN consent
     * dialog returning.
     */
    private static final int REQUEST_IMPORT = 1;
    private static final int REQUEST_VPN = 2;
    /** Имя выбранного конфига в настройках приложения. */
    static final String PICKED = "config";

    private AuthSession session;
    private ConfigStore configs;
    private AppRules appRules;
    private SharedPreferences prefs;

    private LinearLayout root;
    private TextView status;
    private TextView message;
    private EditText countrySearch;
    private LinearLayout countryList;
    private EditText contactField;
    private EditText codeField;
    private EditText reportField;
    /** Открыт ли список «Приложения без VPN». */
    private boolean showApps;
    /** Аккаунт вошедшего; null, пока не загружен. */
    private AuthApi.Account account;

    /** Фоновые задачи, чей итог ещё не вернулся на главный поток. */
    final AtomicInteger pending = new AtomicInteger();
    /**
     * A single thread, so background tasks run one after another in submission order; it is shut
     * down in onDestroy, after which no new work is accepted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Страница трассировки: строки key=value, в них loc=<страна выхода>. */
    static final String TRACE_URL = "https://www.cloudflare.com/cdn-cgi/trace";

    /** Итог последней проверки через туннель; null, пока после подъёма туннеля её не было. */
    private Probe probe;
    /** Строка состояния, которую держим, пока не ответила первая проверка. */
    private Verdict verdict = Verdict.of(VpnState.Phase.DOWN, Verdict.PHONE_NONE, -1, null, null, null);

    /**
     * Called on each tunnel phase change and moved to the main thread. Dropping the probe makes
     * render keep the previous verdict while the phase is UP, until the quick check started here
     * reports; for other phases the verdict is rebuilt without probe data.
     */
    private final VpnState.Listener vpnListener = (phase, text) -> runOnUiThread(() -> {
        probe = null;
        if (phase == VpnState.Phase.UP) check(false);
        render();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LinkedHashMap keeps the world entry ahead of the RU entry in iteration order.
        Map<String, String> regions = new LinkedHashMap<>();
        // Адреса сервера входа можно подменить настройкой (например, на сервер этой машины).
        regions.put(AuthApi.WORLD, System.getProperty("auth.url.world", BuildConfig.AUTH_URL_WORLD));
        regions.put(AuthApi.RU, System.getProperty("auth.url.ru", BuildConfig.AUTH_URL_RU));
        // При сбое сети запрос повторяется напрямую через физическую сеть, в обход VPN.
        AuthApi api = new AuthApi(regions, new FallbackTransport(new AuthApi.HttpTransport(), () -> {
            // Supplies null when no non-VPN network exists; otherwise it supplies a transport
            // whose connections are opened by Network.openConnection on that network, so they
            // bypass the tunnel.
            Network network = TunnelService.physicalNetwork(this);
            return network == null ? null : new AuthApi.HttpTransport(network::openConnection);
        }));
        session = new AuthSession(api, new TokenStore(
                getSharedPreferences("session", MODE_PRIVATE), new TokenStore.KeystoreSealer()));
        configs = new ConfigStore(getFilesDir());
        appRules = new AppRules(getFilesDir());
        prefs = getSharedPreferences(TunnelService.PREFS, MODE_PRIVATE);

        // Views created here are kept in fields and re-added by every render, so text typed into
        // the search, contact, code and report fields survives rebuilds.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        status = new TextView(this);
        status.setPadding(16, 16, 16, 16);
        message = new TextView(this);
        countrySearch = field("Поиск страны");
        countryList = new LinearLayout(this);
        countryList.setOrientation(LinearLayout.VERTICAL);
        // Every edit re-filters the country list; clearing the field after a pick also empties the
        // list through this watcher.
        countrySearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { listCountries(s.toString()); }
        });
        contactField = field("Почта или телефон");
        codeField = field("Код");
        reportField = field("Текст отчёта");

        // Runs only when no country is stored yet; the guess gets the SIM, mobile network and
        // locale country codes, in that order.
        if (session.country() == null) {
            TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            session.setCountry(Countries.guess(phone.getSimCountryIso(), phone.getNetworkCountryIso(),
                    Locale.getDefault().getCountry()));
        }
        // Registered for the activity's lifetime and removed in onDestroy.
        VpnState.listen(vpnListener);
        // The account label shows a loading text until this task's result arrives.
        if (session.isLoggedIn()) loadAccount();
        // An install failure can arrive in the launching intent as well as through onNewIntent.
        showResult(getIntent());
        render();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns this one from now on.
        setIntent(intent);
        showResult(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops callbacks into a destroyed activity; tasks already queued on the
        // worker still finish after shutdown and post their results.
        VpnState.unlisten(vpnListener);
        worker.shutdown();
        super.onDestroy();
    }

    /** Сообщение InstallStatusActivity о неудачной установке. */
    private void showResult(Intent intent) {
        if (InstallStatusActivity.ACTION_RESULT.equals(intent.getAction())) {
            show(intent.getStringExtra(InstallStatusActivity.EXTRA_MESSAGE));
        }
    }

    private void show(String text) {
        message.setText(text);
    }

    /** Работа вне главного потока (сеть, файлы). */
    private interface Work<T> { T run() throws Exception; }

    /** Итог фоновой работы; зовётся на главном потоке. */
    private interface Done<T> { void accept(T result); }

    /** Выполняет work в фоне и отдаёт итог done на главном потоке; ошибки показывает. */
    private <T> void background(Work<T> work, Done<T> done) {
        // Counted before submission and uncounted only after the result and the rerender have run
        // on the main thread, so a zero count means no result is still on its way.
        pending.incrementAndGet();
        // Clears the previous message so that a stale error does not stay on screen next to the
        // new task.
        show("");
        worker.execute(() -> {
            Runnable result;
            // Catch clauses are tried in order: sign-in errors show their own user message, other
            // I/O errors a generic no-connection text, and anything else its exception message.
            try {
                T value = work.run();
                result = () -> done.accept(value);
            } catch (AuthException e) {
                result = () -> show(e.userMessage());
            } catch (IOException e) {
                result = () -> show("Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.");
            } catch (Exception e) {
                result = () -> show("Ошибка: " + e.getMessage());
            }
            // result is assigned in several branches and so is not effectively final; this copy
            // lets the lambda capture it.
            Runnable posted = result;
            runOnUiThread(() -> {
                try {
                    posted.run();
                    // Every outcome, success or error, ends in a full rerender.
                    render();
                } finally {
                    // Runs even if the result handler or render throws, so the counter cannot stay
                    // raised.
                    pending.decrementAndGet();
                }
            });
        });
    }

    private EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        return field;
    }

    private void label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        root.addView(label);
    }

    private void button(String text, View.OnClickListener onClick) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(onClick);
        root.addView(button);
    }

    /** Пункт списка, который можно нажать. */
    private void item(ViewGroup parent, String text, View.OnClickListener onClick) {
        TextView item = new TextView(this);
        item.setText(text);
        item.setPadding(16, 12, 16, 12);
        item.setOnClickListener(onClick);
        parent.addView(item);
    }

    private void listCountries(String query) {
        countryList.removeAllViews();
        // A blank query leaves the list empty instead of listing all countries.
        if (query.trim().isEmpty()) return;
        for (String iso : Countries.search(query)) {
            // Picking a country stores it, clears the search text (which empties the list through
            // the watcher) and redraws the country label.
            item(countryList, Countries.name(iso), v -> {
                session.setCountry(iso);
                countrySearch.setText("");
                render();
            });
        }
    }

    private void loadAccount() {
        // Stores the account on success; on failure account keeps its value and the error text is
        // shown.
        background(session::account, a -> account = a);
    }

    private void signIn() {
        // Field values are read on the main thread before the task starts, since views must not be
        // touched from the worker.
        String contact = contactField.getText().toString().trim();
        String code = codeField.getText().toString().trim();
        background(() -> {
            // Verification and the account fetch run in one task, so the account is on screen
            // right after sign-in; the code field is cleared only on success.
            session.verifyCode(method(contact), contact, code);
            return session.account();
        }, a -> {
            account = a;
            codeField.setText("");
        });
    }

    private void signInWithGoogle() {
        new GoogleSignIn.CredentialManagerSignIn().signIn(this, BuildConfig.GOOGLE_WEB_CLIENT_ID,
                new GoogleSignIn.Callback() {
                    @Override
                    public void onToken(String idToken) {
                        // Same shape as code sign-in: the token is exchanged and then the account
                        // is fetched in the same task.
                        background(() -> {
                            session.loginGoogle(idToken);
                            return session.account();
                        }, a -> account = a);
                    }

                    // Cancelling leaves the screen as it is, with no message.
                    @Override
                    public void onCancel() {}

                    @Override
                    public void onError(String text) {
                        show(text);
                    }
                });
    }

    private void signOut(boolean everywhere) {
        background(() -> {
            // The finally clause removes stored configs even when the logout call throws; in that
            // case done is skipped, so account stays set and the error is shown instead.
            try {
                if (everywhere) session.logoutAll(); else session.logout();
            } finally {
                configs.clear(); // конфиги аккаунта уходят вместе с сессией
            }
            return null;
        }, none -> {
            account = null;
            show(everywhere ? "Вы вышли на всех устройствах." : "Вы вышли.");
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Once consent is granted the tunnel starts straight away; a refusal does nothing.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) connect();
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // Reading and saving happen on the worker; the content is decoded as UTF-8 and stored
            // under the document's display name.
            background(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    return configs.save(displayName(uri), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }, saved -> {
                // A null name means nothing was saved, and its problems are listed one per line;
                // otherwise the stored name becomes the picked config.
                if (saved.name == null) {
                    show("Конфиг не сохранён:\n" + String.join("\n", saved.problems));
                } else {
                    prefs.edit().putString(PICKED, saved.name).apply();
                    show("Конфиг «" + saved.name + "» добавлен.");
                }
            });
        }
    }

    /** Согласие на VPN спрашивается у системы, если его ещё нет. */
    private void connectAsked() {
        // VpnService.prepare returns null when consent was already given; otherwise its intent
        // opens the system dialog, and the answer comes back in onActivityResult under
        // REQUEST_VPN.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQUEST_VPN); else connect();
    }

    private void connect() {
        // The service gets only the config name from preferences and reads the file itself.
        startService(new Intent(this, TunnelService.class)
                .putExtra(TunnelService.EXTRA_CONFIG, prefs.getString(PICKED, null)));
    }

    private void renderVpn(List<String> names, String picked) {
        // Disconnect appears in every phase except DOWN, including while connecting; Connect
        // appears only when the tunnel is down and a config is picked, so neither shows when it is
        // down with nothing picked.
        if (VpnState.phase() != VpnState.Phase.DOWN) {
            button("Отключить", v -> startService(new Intent(this, TunnelService.class)
                    .setAction(TunnelService.ACTION_STOP)));
        } else if (picked != null) {
            button("Подключить", v -> connectAsked());
        }
        Switch auto = new Switch(this);
        auto.setText("Переподключать автоматически");
        // Defaults to on, the same default TunnelService uses when it reads this key.
        auto.setChecked(prefs.getBoolean(TunnelService.AUTO_RECONNECT, true));
        auto.setOnCheckedChangeListener((v, on) -> prefs.edit().putBoolean(TunnelService.AUTO_RECONNECT, on).apply());
        root.addView(auto);
        // Shown only while the tunnel is up, and runs a full check so that DNS and the exit
        // country feed the verdict.
        if (VpnState.phase() == VpnState.Phase.UP) button("Проверить подключение", v -> check(true));
        button("Приложения без VPN", v -> {
            showApps = !showApps;
            render();
        });
        if (!showApps) return;
        // Exclusions are read from the first listed config (an empty name when the list is empty),
        // and every change is written back for all configs through apply.
        Set<String> excluded = appRules.excluded(names.isEmpty() ? "" : names.get(0));
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only apps with a launcher activity are listed, and this app itself is skipped.
        for (ResolveInfo app : pm.queryIntentActivities(launcher, 0)) {
            String pkg = app.activityInfo.packageName;
            if (pkg.equals(getPackageName())) continue;
            CheckBox box = new CheckBox(this);
            box.setText(app.loadLabel(pm));
            box.setChecked(excluded.contains(pkg));
            box.setOnCheckedChangeListener((v, on) -> {
                // All checkboxes share this one set, so each toggle saves the whole current
                // selection; a save failure is only reported, and the box stays toggled.
                if (on) excluded.add(pkg); else excluded.remove(pkg);
                try {
                    appRules.apply(excluded, configs.list());
                } catch (IOException e) {
                    show("Не удалось сохранить список приложений.");
                }
            });
            root.addView(box);
        }
    }

    /** Имя файла, которое показывает выбор документа, иначе последний сегмент пути. */
    private String displayName(Uri uri) {
        // The cursor may be null; try-with-resources skips closing a null resource, and the
        // last-path-segment fallback below then applies.
        try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        }
        return uri.getLastPathSegment();
    }

    private void renderConfigs(List<String> names, String picked) {
        label("Конфиги:");
        // Each row shows a filled dot for the picked config, then the title, an optional subtitle
        // and an optional country; for example, title A with an empty subtitle and country DE
        // gives "○ A [DE]" when not picked.
        for (String name : names) {
            ConfigStore.Meta meta = configs.meta(name);
            item(root, (name.equals(picked) ? "● " : "○ ") + meta.title
                    + (meta.subtitle.isEmpty() ? "" : " — " + meta.subtitle)
                    + (meta.country.isEmpty() ? "" : " [" + meta.country + "]"), v -> {
                prefs.edit().putString(PICKED, name).apply();
                render();
            });
        }
        // Any file type may be picked; the result arrives in onActivityResult under
        // REQUEST_IMPORT.
        button("Импортировать файл", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_IMPORT));
        if (picked != null) {
            // Deletes the picked file and forgets the pick, so no config is picked until the user
            // chooses one.
            button("Удалить", v -> {
                configs.delete(picked);
                prefs.edit().remove(PICKED).apply();
                render();
            });
        }
    }

    /** Способ входа по контакту: почта, если есть «@», иначе телефон. */
    private static String method(String contact) {
        return contact.contains("@") ? "email" : "phone";
    }

    /** Замер через туннель: время запроса, нашлось ли имя, страна выхода. */
    private static final class Probe {
        /**
         * Stays -1 when the request failed.
         */
        long latencyMs = -1;
        boolean dnsOk;
        /**
         * Stays null until a loc= line is read.
         */
        String exitCountry;
        /** Проверены ли DNS и страна (кнопкой), а не только отклик. */
        boolean full;
    }

    /** Один GET страницы трассировки; full — учитывать DNS и страну, а не только отклик. */
    private void check(boolean full) {
        // A system property can replace the trace address.
        String url = System.getProperty("trace.url", TRACE_URL);
        background(() -> {
            Probe p = new Probe();
            p.full = full;
            try {
                // The name is resolved separately so that a DNS failure is recorded even if the
                // request below also fails; the timer starts only after this lookup.
                InetAddress.getByName(new URL(url).getHost());
                p.dnsOk = true;
            } catch (UnknownHostException e) {
                p.dnsOk = false;
            }
            long start = System.nanoTime();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                // Five-second limits on connecting and on each read keep a dead tunnel from
                // blocking the single worker for long.
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                try (InputStream in = c.getInputStream()) {
                    // The whole body is read before parsing, so a failed read leaves exitCountry
                    // null; if several loc= lines exist the last one wins, and for example
                    // "loc=NL" gives "NL".
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        if (line.startsWith("loc=")) p.exitCountry = line.substring(4).trim();
                    }
                }
                // Latency covers connecting and reading the whole body, in milliseconds.
                p.latencyMs = (System.nanoTime() - start) / 1_000_000;
            } catch (IOException e) {
                p.latencyMs = -1;
            }
            return p;
        }, p -> probe = p);
    }

    /** Сеть телефона: нет, без подтверждённого интернета, с интернетом. */
    private int phoneState() {
        // Uses the same non-VPN network choice that the tunnel uses as its underlying network.
        Network network = TunnelService.physicalNetwork(this);
        if (network == null) return Verdict.PHONE_NONE;
        NetworkCapabilities caps = getSystemService(ConnectivityManager.class).getNetworkCapabilities(network);
        // VALIDATED means the system confirmed internet access on that network.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ? Verdict.PHONE_OK : Verdict.PHONE_UNCONFIRMED;
    }

    private void render() {
        // Each render rebuilds the whole screen from state; nothing is updated in place.
        root.removeAllViews();
        VpnState.Phase phase = VpnState.phase();
        String saved = prefs.getString(PICKED, "");
        // The verdict is recomputed except while UP with no probe yet, so after the tunnel comes
        // up the previous verdict stays until the first check answers.
        if (phase != VpnState.Phase.UP || probe != null) {
            // DNS and exit country count only from a full check; a quick check passes null for
            // both.
            boolean full = probe != null && probe.full;
            verdict = Verdict.of(phase, phoneState(), probe == null ? -1 : probe.latencyMs,
                    full ? probe.dnsOk : null, full ? probe.exitCountry : null,
                    configs.meta(saved).country);
        }
        status.setText(verdict.title + (verdict.advice.isEmpty() ? "" : "\n" + verdict.advice));
        status.setTextColor(Color.WHITE);
        // Colors are indexed by the level's ordinal, so LEVEL_COLORS must follow the level order.
        status.setBackgroundColor(LEVEL_COLORS[verdict.level.ordinal()]);
        // The tunnel's last error text is shown only while DOWN.
        if (phase == VpnState.Phase.DOWN && VpnState.message() != null) {
            status.append("\n" + VpnState.message());
        }
        root.addView(status);
        root.addView(message);
        List<String> names = configs.list();
        // A saved name whose file is gone counts as no pick.
        String picked = names.contains(saved) ? saved : null;
        renderVpn(names, picked);
        if (session.isLoggedIn()) {
            label("Вы вошли: " + session.contact());
            // There are three states: the account is not loaded yet, there is no active
            // subscription, or the plan is shown with an optional paid-until date.
            label(account == null ? "Аккаунт загружается…"
                    : !account.subscriptionActive ? "Нет активной подписки"
                    : "Тариф: " + account.plan + (account.paidUntil == null ? "" : ", оплачено до " + account.paidUntil));
            root.addView(reportField);
            button("Отправить отчёт", v -> {
                String text = reportField.getText().toString();
                // The task result says whether a copy was emailed; the text is cleared only on
                // success.
                background(() -> session.sendReport(text), emailed -> {
                    reportField.setText("");
                    show(emailed ? "Отчёт отправлен, копия ушла на почту." : "Отчёт отправлен.");
                });
            });
            // Replaces the stored configs with the server's list.
            button("Обновить серверы", v -> background(() -> {
                configs.replaceAll(session.configs());
                return null;
            }, none -> show("Серверы обновлены.")));
            button("Выйти", v -> signOut(false));
            button("Выйти на всех устройствах", v -> signOut(true));
        } else {
            label("Страна: " + Countries.name(session.country()));
            root.addView(countrySearch);
            root.addView(countryList);
            label("Регион входа: " + session.region());
            // Each region is a tappable item that switches the sign-in region and redraws the
            // screen.
            for (String region : session.regions()) {
                item(root, region, v -> {
                    session.setRegion(region);
                    render();
                });
            }
            root.addView(contactField);
            button("Получить код", v -> {
                String contact = contactField.getText().toString().trim();
                background(() -> session.requestCode(method(contact), contact),
                        sent -> show("Код отправлен. Запросить снова можно через " + sent.resendAfter + " с."));
            });
            root.addView(codeField);
            button("Войти", v -> signIn());
            button("Войти через Google", v -> signInWithGoogle());
        }
        renderConfigs(names, picked);
        // The update check runs on the worker, and its returned text becomes the message.
        button("Проверить обновление", v -> background(this::update, this::show));
    }

    /** Скачивает и ставит новую версию, если она есть; возвращает, что показать. */
    private String update() throws Exception {
        // Asks for the build that matches the device's primary ABI.
        AuthApi.Release release = session.latestRelease(Build.SUPPORTED_ABIS[0]);
        if (!Updater.isNewer(release.versionCode, BuildConfig.VERSION_CODE)) {
            return "Установлена последняя версия (" + BuildConfig.VERSION_NAME + ").";
        }
        // Downloaded to a fixed name in the cache, overwriting any earlier download.
        File apk = new File(getCacheDir(), "update.apk");
        session.download(release, apk);
        // Hex digests are compared without regard to case; on a mismatch nothing is installed.
        if (!Updater.sha256(apk).equalsIgnoreCase(release.sha256)) {
            return "Файл обновления повреждён (контрольная сумма не совпала), установка отменена.";
        }
        Updater.install(this, apk);
        return "Устанавливается версия " + release.versionName + "…";
    }

    /** Цвета уровней вердикта: GOOD, WARN, BAD, NEUTRAL. */
    private static final int[] LEVEL_COLORS = {
            Color.rgb(46, 125, 50), Color.rgb(178, 106, 0), Color.rgb(198, 40, 40), Color.rgb(84, 98, 110)};
}
