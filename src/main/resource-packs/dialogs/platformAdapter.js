// Plain stand-in script of the app's bundled resource pack (dialogs): the pages' bridge to WebViewDialogController (jwindow.call("call?cmd=NAME")) and the ResourceManager whose init(language) WebViewDialog calls once a page has loaded.
var Platform = {
    /** Sends a button's command; the buttons are then off, as the app closes or replaces the dialog. */
    command: function (cmd) {
        document.querySelectorAll('button').forEach(function (button) {
            button.disabled = true;
        });
        if (window.jwindow) {
            window.jwindow.call('call?cmd=' + encodeURIComponent(cmd));
        }
    }
};

var ResourceManager = {
    strings: {
        en: {
            offline_title: 'No Internet connection',
            offline_text: 'The app needs an Internet connection the first time it starts. Connect to the Internet and open the app again.',
            remind_me: 'Remind me when I am online',
            learn_more: 'Learn more',
            learn_more_title: 'Why a connection is needed',
            learn_more_text: 'On its first start the app registers this device and loads the catalog of publications. After that, downloaded issues can be read without a connection.',
            reg_title: 'Your account is ready',
            reg_text: 'You are signed in. Open the catalog to start reading.',
            ok: 'Go to the catalog'
        }
    },

    /** Fills every [data-res] element with the text of that key, in English where the language has none. */
    init: function (language) {
        language = language || 'en';
        document.documentElement.lang = language;
        var table = ResourceManager.strings[language] || ResourceManager.strings[language.split(/[-_]/)[0]] || ResourceManager.strings.en;
        document.querySelectorAll('[data-res]').forEach(function (element) {
            var key = element.getAttribute('data-res');
            element.textContent = table[key] || ResourceManager.strings.en[key] || '';
        });
    }
};

document.addEventListener('DOMContentLoaded', function () {
    ResourceManager.init('en');
    document.querySelectorAll('button[data-cmd]').forEach(function (button) {
        button.addEventListener('click', function () {
            Platform.command(button.getAttribute('data-cmd'));
        });
    });
});
