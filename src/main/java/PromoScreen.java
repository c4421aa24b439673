import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromoScreen extends GameUtil {

    private static byte promoMode = 0;
    private static byte location = 2;
    private static byte promoType = 0;
    private static byte appState = 0;

    private static String menuTitle;
    private static String message;
    private static String prompt;
    private static String closeMessage;

    private static String defaultUrl;

    private static String[] urls;
    private static String[] imageNames;
    private static String[] pageMessages;

    private static StringBuffer settingsText;

    private static byte currentState;
    private static boolean settingsLoaded;

    private static boolean finished = false;
    private static Image advertisement;

    private static int currentImageIndex;
    private static int imageCount;

    public static boolean isEnabled() {
        return promoMode != 0;
    }

    // Looks the key up in the JAD/manifest first, then in the "[key]value" sections of the settings file.
    private static String readSetting(String key) {
        String retV;
        if ((retV = midlet.getAppProperty(key)) != null) {
            return decodeUnicode(retV.trim()).toString();
        }
        if (settingsText == null) {
            settingsText = loadTextResource("/GMG/GMG_settings.txt");
        }
        StringBuffer val = null;
        if ((settingsText != null) && (settingsText.length() != 0)) {
            StringBuffer temp = new StringBuffer();
            int valIdx = -1;

            for (int i = 0; i < settingsText.length(); i++) {
                if (settingsText.charAt(i) == '[') {
                    temp.setLength(0);
                } else if (settingsText.charAt(i) == ']') {
                    if (temp.toString().toLowerCase().trim().equals(key.toLowerCase().trim())) {
                        valIdx = i + 1;
                    }
                } else
                    temp.append(settingsText.charAt(i));
            }
            if (valIdx != -1) {
                char ch = '\u0000';
                temp.setLength(0);
                while ((valIdx < settingsText.length()) && (ch != '[')) {
                    ch = settingsText.charAt(valIdx);
                    if (ch != '[') {
                        temp.append(ch);
                        valIdx++;
                    }
                }
                if (temp.length() > 0) {
                    val = decodeUnicode(temp.toString().trim());
                }
            }
        }
        if (val != null) {
            return val.toString();
        }
        return null;
    }

    public static void loadSettings() {
        String val;
        if ((val = readSetting("GMG-Mode")) != null) {
            val = val.toLowerCase().trim();
            if (val.equals("on")) {
                promoMode = 1;
            } else if (val.equals("slideshow")) {
                promoMode = 2;
            } else {
                promoMode = 0;
            }
        } else {
            promoMode = 0;
        }
        if (promoMode == 0)
            return;

        if ((val = readSetting("GMG-Location")) != null) {
            val = val.toLowerCase().trim();
            if (val.equals("boot")) {
                location = 0;
            } else if (val.equals("menu")) {
                location = 1;
            } else {
                location = 2;
            }
        } else
            location = 2;

        if ((val = readSetting("GMG-Type")) != null) {
            val = val.toLowerCase().trim();
            if (val.equals("wap")) {
                promoType = 0;
            } else if (val.equals("static")) {
                promoType = 1;
            } else {
                promoType = 0;
            }
        } else
            promoType = 0;

        if ((val = readSetting("GMG-AppState")) != null) {
            val = val.toLowerCase().trim();
            if (val.equals("open")) {
                appState = 0;
            } else if (val.equals("close")) {
                appState = 1;
            } else {
                appState = 0;
            }
        } else
            appState = 0;
    }

    private static StringBuffer[] splitCsv(StringBuffer input, int begin, int sep) {
        int count = 1;
        for (int i = input.length(); --i >= 0;) {
            if (input.charAt(i) == ',')
                count++;
        }
        StringBuffer[] output = new StringBuffer[count];
        for (int i = 0, j = 0; i < count; i++) {
            output[i] = new StringBuffer();
            boolean gotToken = false;
            while (!gotToken) {
                if ((j < input.length()) && (input.charAt(j) != ',')) {
                    output[i].append(input.charAt(j));
                    j++;
                } else {
                    gotToken = true;
                    j++;
                }
            }
        }
        return output;
    }

    // Replaces "\\uXXXX" escapes with the characters they stand for.
    private static StringBuffer decodeUnicode(String in) {
        int i = 0;
        int len = in.length();
        StringBuffer Strbuff = new StringBuffer();
        while (i < len) {
            char aChar = in.charAt(i);
            if (((aChar != '\\') || ((i + 6) > len || in.charAt(i + 1) != 'u'))) {
                Strbuff.append(aChar);
                i++;
                continue;
            }
            String intStr = in.substring(i + 2, i + 6);
            int iVal = Integer.parseInt(intStr, 16);
            Strbuff.append((char) iVal);
            i += 6;
        }
        return Strbuff;
    }

    public static int getLocation() {
        return location;
    }

    public static boolean isFinished() {
        return finished;
    }

    public static String getMenuTitle() {
        if (menuTitle == null) {
            menuTitle = readSetting("GMG-Menu-" + languages[language]);
            String temp;
            if ((temp = readSetting("GMG-Menu-gn")) != null) {
                menuTitle = temp;
            }
        }
        return menuTitle;
    }

    public static void prepare() {

        if (!settingsLoaded) {
            defaultUrl = readSetting("GMG-URLT");
            message = readSetting("GMG-Message-" + (languages[language]));
            urls = new String[4];
            imageNames = new String[4];
            pageMessages = new String[4];

            if (promoMode == 2) {
                for (int i = 0; i < 3; i++) {
                    urls[i] = readSetting("GMG-URL" + (i + 1));
                }

                for (int i = 0; i < 4; i++) {
                    pageMessages[i] = readSetting("GMG-Message-" + (i + 1) + "-" + languages[language]);
                }

                imageCount = 0;

                String temp;
                if ((temp = readSetting("GMG-Images")) != null) {
                    StringBuffer[] images = splitCsv(new StringBuffer(temp), -1, ',');

                    // The last page is reserved for the default URL.
                    for (int i = 0; (i < images.length) && (i < 3); i++) {
                        imageNames[i] = images[i].toString().trim();
                        imageCount++;
                    }
                }

                urls[imageCount] = defaultUrl;
                if (pageMessages[imageCount] == null) {
                    pageMessages[imageCount] = message + defaultUrl;
                }
                imageCount++;

            } else if (promoMode == 1) {
                if (promoType == 1) {
                    imageNames[0] = "imgt.png";
                    imageCount = 1;
                } else {
                    urls[imageCount] = defaultUrl;
                }
            }

            prompt = readSetting("GMG-Prompt-" + languages[language]);
            closeMessage = readSetting("GMG-Close-" + (languages[language]));

            String temp;
            if ((temp = readSetting("GMG-Prompt-sp")) != null) {
                prompt = temp;
            }

            settingsLoaded = true;

        }

        currentImageIndex = 0;
        finished = false;

        if (promoMode == 2) {
            currentState = 1;
        } else if ((promoMode == 1) && (promoType == 1)) {
            currentState = 1;
        } else {
            currentState = 2;
        }
    }

    public static void update() {
        dispatch((byte) 1, null);
    }

    public static void paint(Graphics g) {
        dispatch((byte) 2, g);
    }

    private static void dispatch(byte mode, Graphics g) {
        switch (currentState) {
            case 1 :
                switch (mode) {
                    case 1 :
                        if (wasPressed(4194304)) {
                            finished = true;
                        }
                        if ((promoType == 0) && (wasPressed(2097153)) && (urls[currentImageIndex] != null)) {
                            if (urls[currentImageIndex] == defaultUrl) {
                                currentState = 2;
                            } else if ((appState == 0) || (location == 2)) {
                                openUrl("http://" + urls[currentImageIndex]);

                                if ((promoMode == 2) && (location != 2)) {
                                    currentState = 1;
                                } else {
                                    finished = true;
                                }
                            } else {
                                currentState = 3;
                            }
                        }

                        if (wasPressed(16)) {
                            currentImageIndex++;
                            if (currentImageIndex >= imageCount) {
                                currentImageIndex = imageCount - 1;
                            } else {
                                advertisement = null;
                            }
                        }

                        if (wasPressed(8)) {
                            currentImageIndex--;
                            if (currentImageIndex < 0) {
                                currentImageIndex = 0;
                            } else {
                                advertisement = null;
                            }
                        }
                        break;
                    case 2 :
                        if (advertisement == null && imageNames[currentImageIndex] != null)
                            advertisement = loadImage("GMG/" + imageNames[currentImageIndex]);

                        if (advertisement != null)
                            g.drawImage(advertisement, 240 - advertisement.getWidth() >> 1, 2, 0);
                        else if (promoType == 1) {
                            g.setColor(-1);
                            font.drawWrapped(g, message + defaultUrl, 120, 304 - font.lineHeight() - 2 - 1, 240, 9);
                        }

                        if (pageMessages[currentImageIndex] != null) {
                            g.setColor(-1);
                            font.drawWrapped(g, pageMessages[currentImageIndex], 120, 304 - font.lineHeight() - 2, 240, 9);
                        }

                        int closeidx = 19;
                        if (location == 2) {
                            closeidx = 20;
                        }

                        if ((promoType == 1) && (promoMode == 1)) {
                            TitleScreen.drawSoftKeys(g, (short) -1, (short) 19);
                        } else if ((promoType == 0) && (urls[currentImageIndex] != null)) {
                            TitleScreen.drawSoftKeys(g, (short) 18, (short) closeidx);

                        } else
                            TitleScreen.drawSoftKeys(g, (short) -1, (short) closeidx);

                        if (currentImageIndex < (imageCount - 1)) {
                            fillTriangle(g, 130, 298, 122, 294, 122, 302);
                        }
                        if (currentImageIndex > 0) {
                            fillTriangle(g, 110, 298, 118, 302, 118, 294);
                        }
                        break;

                    case 4 :
                        break;
                }
                break;
            case 2 :
                switch (mode) {
                    case 1 :
                        if (wasPressed(2097153)) {
                            if ((appState == 0) || (location == 2)) {
                                openUrl("http://" + urls[currentImageIndex]);

                                if ((promoMode == 2) && (location != 2)) {
                                    currentState = 1;
                                } else {
                                    finished = true;
                                }

                            } else
                                currentState = 3;
                        }

                        if (wasPressed(4194304)) {
                            if (promoMode == 2) {
                                currentState = 1;
                            } else {
                                finished = true;
                            }
                        }
                        break;
                    case 2 :

                        if (prompt != null) {
                            g.setColor(-1);
                            font.drawWrapped(g, prompt, 120, 240, 240, 1);
                        }
                        if ((location == 2) && (promoMode == 1)) {
                            TitleScreen.drawSoftKeys(g, (short) 18, (short) 20);
                        } else
                            TitleScreen.drawSoftKeys(g, (short) 18, (short) 19);
                        break;
                    case 4 :
                        break;
                }
                break;
            case 3 :
                switch (mode) {
                    case 1 :
                        if (wasPressed(2097153)) {
                            openUrl("htt" + "p" + ":/" + "/" + urls[currentImageIndex]);
                            quitGame();
                        }
                        if (wasPressed(4194304)) {
                            if (urls[currentImageIndex] == defaultUrl) {
                                currentState = 2;
                                return;
                            } else if (promoMode == 2) {
                                currentState = 1;
                                return;
                            } else {
                                finished = true;
                                return;
                            }
                        }
                        break;
                    case 2 :
                        if (closeMessage != null) {
                            g.setColor(-1);
                            font.drawWrapped(g, closeMessage, 120, 240, 240, 1);
                        }
                        TitleScreen.drawSoftKeys(g, (short) 18, (short) 19);
                        break;
                    case 4 :
                        break;
                }
                break;
        }
    }

    public static void reset() {
        defaultUrl = null;
        urls = null;
        imageNames = null;
        pageMessages = null;
        message = null;
        prompt = null;
        closeMessage = null;
        advertisement = null;
        settingsText = null;
        settingsLoaded = false;
        releaseResources();
    }

    public static Image takeTeaserImage() {
        boolean loaded = false;
        if (promoMode == 1 && promoType == 1 && location == 0)
            loaded = true;
        if (!loaded)
            return null;
        promoMode = 0;
        return loadImage("GMG/imgt.png");
    }
}
