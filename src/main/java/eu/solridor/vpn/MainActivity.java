package eu.solridor.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import eu.solridor.vpn.auth.AuthApi;
import eu.solridor.vpn.auth.AuthException;
import eu.solridor.vpn.auth.AuthSession;
import eu.solridor.vpn.auth.TokenStore;
import eu.solridor.vpn.update.InstallStatusActivity;
import eu.solridor.vpn.vpn.AppRules;
import eu.solridor.vpn.vpn.ConfigStore;
import eu.solridor.vpn.vpn.VpnState;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Единственный экран приложения; виды строятся в коде. */
public final class MainActivity extends Activity {
    private AuthSession session;
    private ConfigStore configs;
    private AppRules appRules;

    private LinearLayout root;
    private TextView status;
    private TextView message;

    /** Фоновые задачи, чей итог ещё не вернулся на главный поток. */
    final AtomicInteger pending = new AtomicInteger();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final VpnState.Listener vpnListener = (phase, text) -> runOnUiThread(this::render);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> regions = new LinkedHashMap<>();
        // Адреса сервера входа можно подменить настройкой (например, на сервер этой машины).
        regions.put(AuthApi.WORLD, System.getProperty("auth.url.world", BuildConfig.AUTH_URL_WORLD));
        regions.put(AuthApi.RU, System.getProperty("auth.url.ru", BuildConfig.AUTH_URL_RU));
        AuthApi api = new AuthApi(regions, new AuthApi.HttpTransport());
        session = new AuthSession(api, new TokenStore(
                getSharedPreferences("session", MODE_PRIVATE), new TokenStore.KeystoreSealer()));
        configs = new ConfigStore(getFilesDir());
        appRules = new AppRules(getFilesDir());

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        status = new TextView(this);
        status.setPadding(16, 16, 16, 16);
        message = new TextView(this);

        VpnState.listen(vpnListener);
        showResult(getIntent());
        render();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showResult(intent);
    }

    @Override
    protected void onDestroy() {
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
        pending.incrementAndGet();
        worker.execute(() -> {
            Runnable result;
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
            Runnable posted = result;
            runOnUiThread(() -> {
                try {
                    posted.run();
                    render();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
    }

    private void render() {
        root.removeAllViews();
        Verdict verdict = Verdict.of(VpnState.phase(), Verdict.PHONE_NONE, -1, null, null, null);
        status.setText(verdict.title + (verdict.advice.isEmpty() ? "" : "\n" + verdict.advice));
        status.setTextColor(Color.WHITE);
        status.setBackgroundColor(LEVEL_COLORS[verdict.level.ordinal()]);
        root.addView(status);
        root.addView(message);
    }

    /** Цвета уровней вердикта: GOOD, WARN, BAD, NEUTRAL. */
    private static final int[] LEVEL_COLORS = {
            Color.rgb(46, 125, 50), Color.rgb(178, 106, 0), Color.rgb(198, 40, 40), Color.rgb(84, 98, 110)};
}
