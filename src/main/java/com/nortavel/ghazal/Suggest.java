/*
 * Suggests emoji for a typed word by matching it against a fixed table of English and Arabic
 * keyword rows. init parses the table once into two parallel lists whose indexes line up,
 * normalising every keyword with norm. find normalises the input the same way, so Arabic spelling
 * variants and diacritics still match. It then gathers emoji from matching rows in table order,
 * without duplicates, up to max.
 */
package com.nortavel.ghazal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Suggest {
  /**
   * Row i holds the normalised keywords of DATA row i; stays null until init runs, which is what
   * init checks.
   */
  static List<String[]> keywords;
  /**
   * Row i holds the emoji of DATA row i, so an index found in keywords picks its emoji here.
   */
  static List<String[]> emojis;

  /**
   * Each row is comma-separated keywords, a colon, then space-separated emoji; a word may sit in
   * several rows.
   */
  static final String[] DATA = {
    "haha,hahaha,hah,lol,lmao,lool,هه,ههه,هههه,ضحك,يضحك,تضحك,ضحكة:😂 🤣 😆 😄",
    "hi,hello,hey,مرحبا,اهلا,هلا,سلام,السلام,صباحو:👋 😊 🙋 🤝",
    "love,حب,احبك,بحبك,عشق,قلبي,حبيبي,حبيبتي:❤️ 😍 🥰 😘",
    "heart,قلب,قلوب:❤️ 💕 💖 💜",
    "thanks,thank,thx,شكرا,مشكور,مشكورة,ثانكس,تسلم,تسلمي:🙏 😊 🌹 👍",
    "ok,okay,تمام,اوكي,حاضر,موافق,ماشي:👍 👌 ✅ 🙂",
    "yes,نعم,ايوه,اه,اجل:👍 ✅ 🙌 😊",
    "no,لا,لأ,مش:🙅 ❌ 👎 😕",
    "sad,حزين,زعلان,زعل,حزن,حزينه:😢 😞 😔 💔",
    "cry,crying,بكاء,يبكي,ابكي,عيط,عياط:😭 😢 🥺 😿",
    "angry,mad,غضب,غاضب,عصبي,زهقان,متضايق:😠 😡 🤬 😤",
    "happy,سعيد,سعيدة,فرحان,فرحة,مبسوط,فرح:😊 😄 🥳 😁",
    "smile,ابتسامة,ابتسم:😊 🙂 😁 😄",
    "cool,nice,great,رائع,جامد,تحفة,روعة:😎 🔥 👌 ✨",
    "fire,نار,حريق,ولعت:🔥 💥 ✨ 😎",
    "pray,dua,دعاء,دعا,اللهم,يارب,ربنا,دعوة,ادعي,ادعو:🤲 🙏 🕌 ✨",
    "allah,الله,بسم,سبحان,الحمد:🤲 🕌 ☪️ 🌙",
    "ramadan,رمضان,رمضانيات:🌙 🕌 ⭐ 🤲",
    "eid,عيد,العيد:🎉 🌙 🎁 😊",
    "mubarak,congrats,congratulations,مبروك,تهنئة,تهاني:🎉 🥳 🎊 👏",
    "birthday,bday,ميلاد,عيد ميلاد:🎂 🎉 🎁 🥳",
    "sleep,نوم,نايم,تصبح,تصبحوا,تصبحي,نعسان:😴 🌙 💤 🛌",
    "goodnight,night,ليلة,ليله:🌙 😴 ⭐ 💤",
    "morning,صباح,الصباح:🌞 ☀️ ☕ 🌸",
    "food,eat,hungry,اكل,جعان,غدا,عشا,فطار:🍔 🍕 😋 🍽️",
    "coffee,قهوة,قهوه:☕ 😌 🤎 🍪",
    "tea,شاي:🍵 ☕ 😌 🫖",
    "pizza,بيتزا:🍕 😋 🧀 🍅",
    "water,ماء,مياه,ميه:💧 🥤 🌊 🚰",
    "car,سيارة,عربية,عربيه:🚗 🚙 🏎️ 🛣️",
    "home,house,بيت,منزل,بيتنا:🏠 🛋️ 🏡 🔑",
    "work,job,شغل,عمل,وظيفة:💼 💻 🛠️ 😅",
    "money,cash,فلوس,مال,جنيه,دفع:💰 💵 🤑 💸",
    "phone,call,موبايل,تليفون,اتصال,كلمني,اتصل:📱 📞 ☎️ 📲",
    "time,وقت,ساعة,ساعه:⏰ 🕐 ⌛ 🕒",
    "sun,شمس:☀️ 🌞 😎 🌅",
    "moon,قمر,ليل:🌙 🌕 ⭐ 🌌",
    "star,نجمة,نجوم,نجمه:⭐ 🌟 ✨ 💫",
    "flower,rose,وردة,ورد,زهرة,وردة:🌹 🌸 💐 🌷",
    "cat,قطة,قط,قطه:🐱 😺 🐈 😻",
    "dog,كلب:🐶 🐕 🐾 🦴",
    "music,song,اغنية,موسيقى,اغاني:🎵 🎶 🎧 🎤",
    "game,play,لعبة,لعب,بلاي:🎮 🕹️ 🏆 😎",
    "football,soccer,كورة,كرة,مباراة,ماتش:⚽ 🏆 🥅 👏",
    "bravo,برافو,احسنت,شاطر:👏 🎉 🙌 💪",
    "strong,قوي,قوة,جامد:💪 🔥 😎 🦾",
    "wow,واو,ياسلام:😮 🤩 😲 🔥",
    "think,hmm,تفكير,افكر,همم,اممم:🤔 💭 🧐 😶",
    "sorry,اسف,معذرة,عذرا,سامحني,آسف:🙏 😔 🥺 😅",
    "please,pls,بليز,ارجوك,رجاء,لوسمحت:🙏 🥺 😊 🤲",
    "kiss,بوسة,قبلة,بوسه:😘 💋 😗 ❤️",
    "tired,تعبان,تعب,ارهاق:😩 😫 🥱 😪",
    "sick,ill,مريض,مرض,عيان,تعبانه:🤒 🤧 😷 🤕",
    "scared,afraid,خايف,خوف,رعب:😨 😱 😰 🙀",
    "surprise,مفاجأة,مفاجاه:😲 🎁 🤩 😮",
    "bye,باي,سلامتك,وداعا:👋 🙋 😊 ✌️",
    "good,جيد,كويس,طيب:👍 😊 👌 ✅",
    "bad,سيء,وحش:👎 😕 😞 🙁",
    "beautiful,pretty,جميل,جميلة,حلو,حلوة:😍 🌹 ✨ 😊",
    "rain,مطر,شتا,شتاء:🌧️ ☔ 🌦️ ☁️",
    "gift,present,هدية,هديه:🎁 🎉 🥰 😍",
    "travel,trip,flight,سفر,مطار,طيارة,رحلة:✈️ 🧳 🌍 🛫",
    "school,study,مدرسة,جامعة,دراسة,مذاكرة:🏫 📚 ✏️ 🎓",
    "book,كتاب,قراءة:📚 📖 🤓 ✏️",
    "video,فيديو,فلم,فيلم:🎬 📹 🎥 🍿",
    "photo,pic,صورة,صور,صوره:📷 🖼️ 📸 🤳",
    "party,حفلة,حفله,فرح,زفاف:🎉 🥳 🎊 💃",
    "bless,بارك,بركة:🤲 ✨ 🌹 ❤️",
    "friend,صديق,صاحبي,اخويا,صديقي:🤝 😊 🫂 👫",
    "family,اهل,اسرة,عيلة,عيله:👨‍👩‍👧 🏠 ❤️ 🤗",
    "baby,طفل,بيبي:👶 🍼 🥰 😍",
  };

  /**
   * Lowercases with the root locale so results do not depend on the device language.
   */
  public static String norm(String s) {
    StringBuilder o = new StringBuilder();
    for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
      // Drops tatweel, the harakat range from tanween to sukun, and superscript alef, so a
      // vowelled spelling equals the bare one.
      if (c == 'ـ' || (c >= 'ً' && c <= 'ْ') || c == 'ٰ') continue;
      // Folds hamza and madda alef forms to plain alef, alef maqsura to ya, ta marbuta to ha and
      // keheh forms to kaf.
      if (c == 'أ' || c == 'إ' || c == 'آ' || c == 'ٱ') c = 'ا';
      else if (c == 'ى') c = 'ي';
      else if (c == 'ة') c = 'ه';
      else if (c == 'ک' || c == 'ڪ') c = 'ك';
      o.append(c);
    }
    return o.toString();
  }

  static synchronized void init() {
    // Parses only once; later calls return at once.
    if (keywords != null) return;
    keywords = new ArrayList<>();
    emojis = new ArrayList<>();
    for (String item : DATA) {
      // Splits at the last colon, so everything before it is keywords.
      int c = item.lastIndexOf(':');
      String[] keys = item.substring(0, c).split(",");
      // Keywords are stored normalised so find can compare them with a normalised input.
      for (int i = 0; i < keys.length; i++) keys[i] = norm(keys[i]);
      keywords.add(keys);
      emojis.add(item.substring(c + 1).split(" "));
    }
  }

  // النص يجب يكون أكتر من حرف واحد عشان نقترح
  public static List<String> find(String word, int max) {
    List<String> out = new ArrayList<>();
    if (word == null) return out;
    word = norm(word);
    // Inputs shorter than two characters after normalising, such as one letter, give no
    // suggestions.
    if (word.length() < 2) return out;
    init();
    // 1) تطابق تام أولاً: "حب" بس يعطي ❤️، مش "حبيبك"
    // 2) لو مافي تطابق وكان النص بدأ يطول (3+) ندور "بيبدأ بـ" كخلفية
    for (int pass = 0; pass < 2; pass++) {
      // The prefix pass needs at least three characters, so "ha" finds nothing, while "حبيب"
      // misses exactly and then prefix-matches "حبيبي", giving ❤️ 😍 🥰 😘 with max 4.
      if (pass == 1 && word.length() < 3) break;
      // A max of zero or less never enters the loop and returns an empty list.
      for (int i = 0; i < keywords.size() && out.size() < max; i++) {
        boolean hit = false;
        for (String k : keywords.get(i)) {
          if (pass == 0 ? k.equals(word) : (k.startsWith(word) && !k.equals(word))) { hit = true; break; }
        }
        if (!hit) continue;
        for (String em : emojis.get(i)) {
          if (out.size() >= max) break;
          // Rows sharing a word merge in table order: "فرح" with max 6 gives 😊 😄 🥳 😁 🎉 🎊, where
          // the second 🥳 is skipped.
          if (!out.contains(em)) out.add(em);
        }
      }
      // Prefix matches are only a fallback, used when the exact pass found nothing.
      if (!out.isEmpty()) break;
    }
    return out;
  }
}
