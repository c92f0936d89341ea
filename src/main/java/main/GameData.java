package main;

import app.FrameTimer;
import java.util.Vector;

/**
 * The player, the items, the equipment, the skills, the quests and the lists the menus show. All
 * static; GameScreen.loadResources fills the tables and the starting values.
 *
 * Tables (see the # header of each number table):
 * - inventory (/res1.bin for a new game, /res2.bin for the prologue's level-30 hero): 15 ints an
 *   item, row = item id: kind, five bonuses, count held, recipe, price, upgrade level, seller,
 *   two recipe parts with their counts.
 * - itemNames (/resName.bin), itemDescriptions (/resabout.bin): one line an item.
 * - questDefaults (/TaskDate.bin), copied into questData: 8 ints a quest, row = quest id: status,
 *   type, target, NPC, reward item, reward gold, reward experience, quests that follow.
 * - questText (/TaskText.bin): 4 lines a quest: name, the dialogue that offers it, the dialogue
 *   that settles it, the description of the quest log. A "\n" in a line starts a new page.
 * - stageNotes (/dalog.bin): one note a line, for StoryScript command 5 and getStageNotes.
 */
public final class GameData {

    // Player
    public static int level;
    public static int experience;
    /** Current health; its maximum is getAttack(). */
    public static int health;
    /** Current mana; its maximum is getArmor(). */
    public static int mana;
    public static int gold;
    /** Points won by levelling, spent on statAllocations in the status screen. */
    public static int statPoints;
    /** Points put into health, mana, dodge and agility. */
    public static int[] statAllocations = new int[4];
    /** Health and mana held in reserve (1000000 for the prologue's hero); kept in saves. */
    public static int reserveHp;
    public static int reserveMp;
    /** Item worn in each slot, -1 for none: 1 weapon, 2 ribbon, 3 clothes, 4 shoes; 0 is unused. */
    public static int[] equipSlots = new int[5];
    /** Items put on the * and # keys, -1 for none. */
    public static int starKeyItem = -1;
    public static int hashKeyItem = -1;
    /** Kept in saves; nothing else reads it. */
    public static int pendingCount;
    /** Cleared when a game or a level starts; nothing reads it. */
    public static boolean useAltFormula;
    /** Set by the first purchase and kept in the purchase record. */
    public static boolean paused;
    /** Set with a mana refill by a purchase and kept in the purchase record. */
    public static boolean invincible;

    // Tables
    public static int[] inventory;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    public static int[] questDefaults;
    public static int[] questData;
    public static String[] questText;
    public static String[] stageNotes;
    /** The quest of the main story that is running. */
    public static int activeQuest;

    /**
     * Texts of StoryScript command 1: 0 before "10 Ngày sau…", 1 the end of the prologue, 2-6 the
     * openings of stories 1, 2, 5, 6 and 7 (/story<n>.bin).
     */
    public static String[] storyText = {
        "Đêm ấy lửa cháy rực trên núi. Sư huynh bị thương nặng, kinh thư của chùa bị cướp mất.\n"
                + "Tiểu hòa thượng nắm chặt cây côn, thề sẽ mang kinh thư trở về.",
        "Tiểu hòa thượng xuống núi, một mình bắt đầu cuộc hành trình.",
        "Chí Không về đến chùa giữa đêm khuya.\nCổng chùa mở toang, không một tiếng chuông.",
        "Chí Không lần theo vết máu xuống hậu sơn.",
        "Trên đỉnh núi, thủ lĩnh sơn tặc đã đợi sẵn.",
        "Hắc Phong trại. Kinh thư của chùa đang ở đây.",
        "Trước tiền sảnh, một bóng người chặn đường."
    };
    /** Music tracks of StoryScript command 3. */
    public static String[] musicTracks = {"menu", "gate", "cg"};

    // Skills
    public static int[] skillLevels = new int[4];
    public static int[] maxSkillLevels = {10, 10, 10, 5};
    public static String[] skillDescriptions = {
        "La Hán Quyền: quyền pháp nhập môn, đánh liên tiếp nhiều đòn.",
        "Kim Cang Chưởng: chưởng lực mạnh, đẩy lùi kẻ địch.",
        "Vi Đà Côn Pháp: múa côn quét quanh người.",
        "Sư Tử Hống: tiếng hét làm choáng mọi kẻ địch xung quanh."
    };
    private static final String[] SKILL_NAMES = {
        "La Hán Quyền", "Kim Cang Chưởng", "Vi Đà Côn Pháp", "Sư Tử Hống"
    };
    /** Gold for each skill level already reached. */
    private static final int[] SKILL_GOLD = {200, 300, 400, 1000};
    /** Player level a skill needs: SKILL_START + SKILL_STEP * its level. */
    private static final int[] SKILL_START = {0, 2, 4, 10};
    private static final int[] SKILL_STEP = {2, 2, 3, 5};

    // The list a menu shows; the empty row has an id below 0.
    public static int[] menuIds;
    public static String[] menuLabels;
    public static String[] menuDetails;

    // Item table columns
    private static final int ITEM_COLUMNS = 15;
    private static final int KIND = 0;
    private static final int COUNT = 6;
    private static final int RECIPE = 7;
    private static final int PRICE = 8;
    private static final int UPGRADE = 9;
    private static final int SELLER = 10;
    private static final int PARTS = 11;
    private static final int SHOES = 3;
    private static final int MEDICINE = 4;
    private static final int MATERIAL = 5;
    private static final int MAX_UPGRADE = 10;
    private static final String[] BONUS_NAMES = {
        null, "Máu", "Nội lực", "Né tránh", "Nhanh nhẹn", "Chí mạng"
    };

    // Quest table columns
    private static final int QUEST_COLUMNS = 8;
    private static final int TYPE = 1;
    private static final int TARGET = 2;
    private static final int NPC = 3;
    private static final int REWARD = 4;
    private static final int REWARD_GOLD = 5;
    private static final int REWARD_EXP = 6;
    private static final int NEXT = 7;

    private static Vector rowIds;
    private static Vector rowLabels;
    private static Vector rowDetails;

    private GameData() {
    }

    // ---- Player -------------------------------------------------------------------------------

    /** Maximum health. */
    public static int getAttack() {
        // At level 1 with no points and no equipment this is 100. Each level adds 20 and each
        // health point adds 10.
        return 100 + 20 * (level - 1) + 10 * statAllocations[0] + equipmentBonus(1);
    }

    /** Maximum mana. */
    public static int getArmor() {
        // Level 1 gives 50. Each level adds 10 and each mana point adds 5.
        return 50 + 10 * (level - 1) + 5 * statAllocations[1] + equipmentBonus(2);
    }

    public static int getDodge() {
        return level / 2 + statAllocations[2] + equipmentBonus(3);
    }

    public static int getAgility() {
        return level / 2 + statAllocations[3] + equipmentBonus(4);
    }

    public static int getCritChance() {
        // Agility points count half here: 5 points give 2.
        return level / 5 + statAllocations[3] / 2 + equipmentBonus(5);
    }

    private static int equipmentBonus(int field) {
        int sum = 0;
        // Slots holding -1 are skipped, and bonuses count with their upgrade level.
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] >= 0) {
                sum += getItemStat(equipSlots[i], field, true);
            }
        }
        return sum;
    }

    /** Experience that level n needs to reach the next one; never 0. */
    public static int getExpCost(int n) {
        // n(n + 1) is never negative, so the cost is at least 100: level 1 needs 200, level 2
        // needs 400.
        return 50 * (n * n + n + 2);
    }

    public static int getExpForNextLevel() {
        return getExpCost(level);
    }

    /** Adds experience; each level reached gives 3 stat points. */
    public static void addExperience(int n) {
        experience += n;
        // A loop, so one large gain can climb several levels: 700 at level 1 reaches level 3 with
        // 100 left.
        while (experience >= getExpForNextLevel()) {
            experience -= getExpForNextLevel();
            level++;
            statPoints += 3;
        }
    }

    public static void addGold(int n) {
        gold += n;
    }

    /** Gives back n mana, up to the maximum. */
    public static void healMp(int n) {
        mana = Math.min(mana + n, getArmor());
    }

    // ---- Items --------------------------------------------------------------------------------

    /**
     * A column of the item table. With upgraded, the value as the upgrade level makes it: the
     * bonuses 1-5 grow by a fifth of their base per level, and field 6 gives the upgrade level
     * itself instead of the count.
     */
    public static int getItemStat(int id, int field, boolean upgraded) {
        // Each item takes 15 ints, so column f of item id is inventory[id * 15 + f].
        int row = id * ITEM_COLUMNS;
        if (!upgraded) {
            return inventory[row + field];
        }
        if (field == COUNT) {
            return inventory[row + UPGRADE];
        }
        if (field >= 1 && field <= 5) {
            return bonusAt(id, field, inventory[row + UPGRADE]);
        }
        return inventory[row + field];
    }

    private static int bonusAt(int id, int field, int upgrade) {
        // Integer division: a base of 7 at upgrade 3 gives 7 * 8 / 5 = 11.
        return inventory[id * ITEM_COLUMNS + field] * (5 + upgrade) / 5;
    }

    public static boolean hasItem(int id) {
        // A negative id, as on the empty menu row, counts as not held.
        return id >= 0 && inventory[id * ITEM_COLUMNS + COUNT] > 0;
    }

    /**
     * Adds n of an item (a negative n takes them away, not below none). An item no longer held
     * loses its upgrade level. Items gained may finish taken quests of type 1.
     */
    public static void addItem(int id, int n) {
        if (id < 0 || n == 0) {
            return;
        }
        int row = id * ITEM_COLUMNS;
        // Going to 0 or below clamps to 0 and clears the upgrade level, so an item no longer held
        // comes back at +0.
        int count = inventory[row + COUNT] + n;
        if (count <= 0) {
            count = 0;
            inventory[row + UPGRADE] = 0;
        }
        inventory[row + COUNT] = count;
        // Only gains check quests; a loss never moves a quest back from ready.
        if (n > 0) {
            updateQuestState();
        }
    }

    public static void removeItem(int id, int n) {
        addItem(id, -n);
    }

    /** Takes one piece away (a sale at the smith). */
    public static void deleteItem(int id) {
        addItem(id, -1);
    }

    /** Drops every piece of an item. */
    public static void clearItemCount(int id) {
        // Works like addItem with minus the count, so the upgrade level is cleared too. For an
        // item not held n is 0 and nothing changes.
        addItem(id, -inventory[id * ITEM_COLUMNS + COUNT]);
    }

    /** Uses one piece of a medicine held: it gives back health and mana up to their maximums. */
    public static void useItem(int id) {
        if (!hasItem(id) || inventory[id * ITEM_COLUMNS + KIND] != MEDICINE) {
            return;
        }
        // Columns 1 and 2 of a medicine are the health and mana it gives, without any upgrade.
        health = Math.min(health + getItemStat(id, 1, false), getAttack());
        mana = Math.min(mana + getItemStat(id, 2, false), getArmor());
        addItem(id, -1);
    }

    /**
     * The description of an item and what it gives; with upgraded, each bonus also shows its value
     * after one more upgrade. An id below 0 (an empty row) gives "".
     */
    public static String describeItem(int id, boolean upgraded) {
        if (id < 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(itemDescriptions[id]);
        int kind = inventory[id * ITEM_COLUMNS + KIND];
        // Kinds 0-3, up to SHOES, are equipment and show their upgrade level; kind 4 is medicine.
        if (kind <= SHOES) {
            // Field COUNT with upgraded gives the upgrade level, not the count held.
            int upgrade = getItemStat(id, COUNT, true);
            sb.append("\nCấp nâng: +").append(upgrade);
            for (int f = 1; f <= 5; f++) {
                // Only bonuses whose base is not 0 are listed.
                if (getItemStat(id, f, false) != 0) {
                    sb.append('\n').append(BONUS_NAMES[f]).append(": +").append(bonusAt(id, f, upgrade));
                    if (upgraded) {
                        sb.append(" -> +").append(bonusAt(id, f, upgrade + 1));
                    }
                }
            }
        } else if (kind == MEDICINE) {
            if (getItemStat(id, 1, false) > 0) {
                sb.append("\nHồi máu: +").append(getItemStat(id, 1, false));
            }
            if (getItemStat(id, 2, false) > 0) {
                sb.append("\nHồi nội lực: +").append(getItemStat(id, 2, false));
            }
        }
        return sb.toString();
    }

    /** Gold that the next upgrade of an item costs. */
    public static int getUpgradeCost(int id) {
        // +0 costs 200 and +1 costs 400; each level adds 200 more.
        return (getItemStat(id, COUNT, true) + 1) * 200;
    }

    /** Whether an upgrade works: it always does at level 0, and one time less in ten a level. */
    public static boolean rollUpgrade(int id) {
        // random(10) gives 0-9, so an upgrade at +0 always works, at +3 seven times in ten, and at
        // +10 never.
        return FrameTimer.random(MAX_UPGRADE) >= getItemStat(id, COUNT, true);
    }

    public static void upgradeItem(int id) {
        int row = id * ITEM_COLUMNS;
        // The upgrade level never goes past MAX_UPGRADE (10).
        if (inventory[row + UPGRADE] < MAX_UPGRADE) {
            inventory[row + UPGRADE]++;
        }
    }

    public static void downgradeItem(int id) {
        int row = id * ITEM_COLUMNS;
        if (inventory[row + UPGRADE] > 0) {
            inventory[row + UPGRADE]--;
        }
    }

    /** The parts of recipe r (an item row), each with how many are held and needed. */
    public static String describeRecipe(int r) {
        StringBuffer sb = new StringBuffer("Vật liệu:\n");
        for (int p = 0; p < 2; p++) {
            // The parts sit in columns 11 and 13 and their counts in 12 and 14; a part below 0
            // means no part.
            int part = inventory[r * ITEM_COLUMNS + PARTS + 2 * p];
            if (part >= 0) {
                sb.append(itemNames[part]).append(": ").append(getItemStat(part, COUNT, false)).append('/')
                        .append(inventory[r * ITEM_COLUMNS + PARTS + 2 * p + 1]).append('\n');
            }
        }
        return sb.toString();
    }

    public static boolean hasRecipeParts(int r) {
        for (int p = 0; p < 2; p++) {
            int part = inventory[r * ITEM_COLUMNS + PARTS + 2 * p];
            // True when every part is held in its count, so a recipe with no parts is always true.
            if (part >= 0 && getItemStat(part, COUNT, false) < inventory[r * ITEM_COLUMNS + PARTS + 2 * p + 1]) {
                return false;
            }
        }
        return true;
    }

    public static void consumeRecipe(int r) {
        for (int p = 0; p < 2; p++) {
            int part = inventory[r * ITEM_COLUMNS + PARTS + 2 * p];
            if (part >= 0) {
                // Takes the counts with no check. removeItem clamps at 0, so a part that falls
                // short is simply used up.
                removeItem(part, inventory[r * ITEM_COLUMNS + PARTS + 2 * p + 1]);
            }
        }
    }

    // ---- Skills -------------------------------------------------------------------------------

    /** Gold that the next level of a skill costs. */
    public static int skillUpgradeCost(int skill) {
        // Level 0 costs nothing, then each level costs the skill's gold once more: skill 3 at
        // level 2 costs 2000.
        return SKILL_GOLD[skill] * skillLevels[skill];
    }

    /** Player level that the next level of a skill needs. */
    public static int skillLevelRequired(int skill) {
        // Skill 2 at level 3 needs player level 4 + 3 * 3 = 13.
        return SKILL_START[skill] + SKILL_STEP[skill] * skillLevels[skill];
    }

    public static void upgradeSkill(int skill) {
        if (skillLevels[skill] < maxSkillLevels[skill]) {
            skillLevels[skill]++;
        }
    }

    /** The level of a skill; with upgrade, also what its next level needs. */
    public static String describeSkill(int skill, boolean upgrade) {
        StringBuffer sb = new StringBuffer("\nCấp: ");
        sb.append(skillLevels[skill]).append('/').append(maxSkillLevels[skill]);
        if (skillLevels[skill] >= maxSkillLevels[skill]) {
            sb.append("\nĐã đạt cấp tối đa.");
        } else if (upgrade) {
            sb.append("\nCấp sau cần ").append(skillUpgradeCost(skill)).append(" vàng, nhân vật cấp ")
                    .append(skillLevelRequired(skill)).append('.');
        }
        return sb.toString();
    }

    /** Every skill, for the master's training list. */
    public static void buildSkillTrainingMenu() {
        startMenu();
        for (int s = 0; s < skillLevels.length; s++) {
            addRow(s, SKILL_NAMES[s], skillLevels[s] + "/" + maxSkillLevels[s]);
        }
        endMenu("Không có kĩ năng");
    }

    /** The skills learned, for the status screen. */
    public static void buildLearnedSkillMenu() {
        startMenu();
        for (int s = 0; s < skillLevels.length; s++) {
            if (skillLevels[s] > 0) {
                addRow(s, SKILL_NAMES[s], "Cấp " + skillLevels[s]);
            }
        }
        endMenu("Không có kĩ năng");
    }

    // ---- Lists --------------------------------------------------------------------------------

    /**
     * 5-8: the equipment held for slot 1-4 and a row (-1) that takes the slot off; 9: the
     * equipment held; 10: the medicine held; 11: the materials and quest items held; 12: the
     * smith's stock; 13: the shop's stock; 14: what the player can sell to the shop; 15: the
     * recipes. An empty list has one row with id -1.
     */
    public static void buildCategoryMenu(int list) {
        startMenu();
        int items = inventory.length / ITEM_COLUMNS;
        for (int id = 0; id < items; id++) {
            int row = id * ITEM_COLUMNS;
            int kind = inventory[row + KIND];
            int count = inventory[row + COUNT];
            int price = inventory[row + PRICE];
            String held = "x" + count;
            String upgrade = "+" + inventory[row + UPGRADE];
            if (list >= 5 && list <= 8) {
                // Lists 5-8 are slots 1-4 and show kinds 0-3: list 5 shows kind 0.
                if (count > 0 && kind == list - 5) {
                    addRow(id, itemNames[id], upgrade);
                }
            } else if (list == 9) {
                if (count > 0 && kind <= SHOES) {
                    addRow(id, itemNames[id], upgrade);
                }
            } else if (list == 10) {
                if (count > 0 && kind == MEDICINE) {
                    addRow(id, itemNames[id], held);
                }
            } else if (list == 11) {
                if (count > 0 && kind >= MATERIAL) {
                    addRow(id, itemNames[id], held);
                }
            } else if (list == 12 || list == 13) {
                // SELLER 2 marks the smith's stock and 1 the shop's; stock is listed whatever
                // count is held.
                if (inventory[row + SELLER] == (list == 12 ? 2 : 1)) {
                    addRow(id, itemNames[id], String.valueOf(price));
                }
            } else if (list == 14) {
                // Only medicine and materials with a price can be sold, so equipment never appears
                // here.
                if (count > 0 && kind >= MEDICINE && price > 0) {
                    addRow(id, itemNames[id], held);
                }
            } else if (list == 15) {
                // An item whose recipe column is below 0 is not listed as a recipe.
                if (inventory[row + RECIPE] >= 0) {
                    addRow(id, itemNames[id], String.valueOf(price));
                }
            }
        }
        // The take-off row is added after the items, so lists 5-8 are never empty and endMenu adds
        // no empty row.
        if (list >= 5 && list <= 8) {
            addRow(-1, "Tháo trang bị", "");
        }
        endMenu("Không có vật phẩm");
    }

    /** Row 0 is the title; then the quests of the NPC that are offered, taken or ready. */
    public static void buildQuestMenu(int npc) {
        startMenu();
        // The title row holds id -1, so the quests start at row 1.
        addRow(-1, "Nhiệm vụ", "");
        for (int q = 0; q < questCount(); q++) {
            int status = getQuestStatus(q);
            if (status >= 1 && status <= 3 && questData[q * QUEST_COLUMNS + NPC] == npc) {
                addRow(q, questName(q), "");
            }
        }
        // Only the title is present: a second -1 row says there are none, and endMenu(null) then
        // finds rows and adds nothing.
        if (rowIds.size() == 1) {
            addRow(-1, "Không có nhiệm vụ", "");
        }
        endMenu(null);
    }

    /** The quests taken, those ready to hand in marked. */
    public static void buildActiveQuestMenu() {
        startMenu();
        for (int q = 0; q < questCount(); q++) {
            int status = getQuestStatus(q);
            if (status == 2 || status == 3) {
                addRow(q, (status == 3 ? "[Xong] " : "") + questName(q), "");
            }
        }
        endMenu("Không có nhiệm vụ");
    }

    public static void clearMenus() {
        menuIds = null;
        menuLabels = null;
        menuDetails = null;
    }

    private static void startMenu() {
        rowIds = new Vector();
        rowLabels = new Vector();
        rowDetails = new Vector();
    }

    /**
     * Uses new Integer because a Vector holds only objects.
     */
    private static void addRow(int id, String label, String detail) {
        rowIds.addElement(new Integer(id));
        rowLabels.addElement(label);
        rowDetails.addElement(detail);
    }

    /** Publishes the rows, with one empty row labelled emptyLabel if there are none. */
    private static void endMenu(String emptyLabel) {
        // Every list has at least one row, so menus can always show row 0.
        if (rowIds.size() == 0) {
            addRow(-1, emptyLabel, "");
        }
        int n = rowIds.size();
        menuIds = new int[n];
        menuLabels = new String[n];
        menuDetails = new String[n];
        for (int i = 0; i < n; i++) {
            menuIds[i] = ((Integer) rowIds.elementAt(i)).intValue();
        }
        rowLabels.copyInto(menuLabels);
        rowDetails.copyInto(menuDetails);
        rowIds = null;
        rowLabels = null;
        rowDetails = null;
    }

    // ---- Quests -------------------------------------------------------------------------------

    private static int questCount() {
        // Eight ints a quest: 80 ints make 10 quests.
        return questData.length / QUEST_COLUMNS;
    }

    private static String questName(int q) {
        // Four lines a quest in questText: name, offer, settlement, log.
        return questText[q * 4];
    }

    /** 0 locked, 1 offered, 2 taken, 3 ready to hand in, 4 settled; 0 for a row with no quest. */
    public static int getQuestStatus(int q) {
        if (q < 0) {
            return 0;
        }
        return questData[q * QUEST_COLUMNS];
    }

    public static void setQuestStatus(int q, int status) {
        questData[q * QUEST_COLUMNS] = status;
    }

    /** Whether the NPC has a quest to offer (1) or to take back (3): its "!" and its quest row. */
    public static boolean hasQuest(int npc) {
        for (int q = 0; q < questCount(); q++) {
            int status = getQuestStatus(q);
            if ((status == 1 || status == 3) && questData[q * QUEST_COLUMNS + NPC] == npc) {
                return true;
            }
        }
        return false;
    }

    /** 0 finished by an event of the game, 1 bring items, 2 finished when taken. */
    public static int getQuestType(int q) {
        // The type is split by tens: 11 is a main quest (10 or more) of type 1, and 2 is a side
        // quest of type 2.
        return questData[q * QUEST_COLUMNS + TYPE] % 10;
    }

    public static boolean isMainQuest(int q) {
        return questData[q * QUEST_COLUMNS + TYPE] >= 10;
    }

    private static int targetItem(int q) {
        // TARGET packs item and count: 12005 means 5 of item 12.
        return questData[q * QUEST_COLUMNS + TARGET] / 1000;
    }

    private static int targetCount(int q) {
        return questData[q * QUEST_COLUMNS + TARGET] % 1000;
    }

    /** Taken quests of type 1 whose items are all held become ready to hand in. */
    public static void updateQuestState() {
        for (int q = 0; q < questCount(); q++) {
            // Only taken quests (2) of type 1 move, and only to ready (3); nothing here moves a
            // status back.
            if (getQuestStatus(q) == 2 && getQuestType(q) == 1
                    && getItemStat(targetItem(q), COUNT, false) >= targetCount(q)) {
                setQuestStatus(q, 3);
            }
        }
    }

    /**
     * For a quest of type 1 offered by the main story: raises the count to bring by what is held
     * already, so that only the items found from now on count.
     */
    public static void shiftQuestTarget(int q) {
        if (getQuestType(q) == 1) {
            int i = q * QUEST_COLUMNS + TARGET;
            // Built from questDefaults, not questData, so a second call does not add the held
            // count twice: 5 to bring with 3 held becomes 8.
            questData[i] = questDefaults[i] + getItemStat(targetItem(q), COUNT, false);
        }
    }

    /** Hands a quest in: a quest of type 1 takes the items it asked for. */
    public static void settleQuest(int q) {
        if (getQuestType(q) == 1) {
            // Takes the default count, not the shifted target: a quest shifted from 5 to 8 takes 5
            // items.
            removeItem(targetItem(q), questDefaults[q * QUEST_COLUMNS + TARGET] % 1000);
        }
    }

    /** The id of the reward item (given with the count of getRewardItemCount). */
    public static int getRewardItemId(int q) {
        // REWARD packs item and count: 1203 means 3 of item 12.
        return questData[q * QUEST_COLUMNS + REWARD] / 100;
    }

    /** How many of the reward item; 0 for none. */
    public static int getRewardItemCount(int q) {
        return questData[q * QUEST_COLUMNS + REWARD] % 100;
    }

    /** The reward gold. */
    public static int getRewardGold(int q) {
        return questData[q * QUEST_COLUMNS + REWARD_GOLD];
    }

    /** The reward experience. */
    public static int getRewardExp(int q) {
        return questData[q * QUEST_COLUMNS + REWARD_EXP];
    }

    /** The quest offered when q is settled: the next main quest, or a side quest's follow-up. */
    public static int getNextQuest(int q) {
        // NEXT packs two quest ids: 1507 means next quest 15 and side quest 7.
        return questData[q * QUEST_COLUMNS + NEXT] / 100;
    }

    /** A side quest offered with the main quest q when the story chain offers q; 0 for none. */
    public static int getSideQuest(int q) {
        return questData[q * QUEST_COLUMNS + NEXT] % 100;
    }

    public static String[] getQuestDialogue(int q) {
        return pages(questText[q * 4 + 1]);
    }

    public static String[] getQuestCompletionText(int q) {
        return pages(questText[q * 4 + 2]);
    }

    /** The quest log's text: the description, what a type-1 quest has gathered, if it is ready. */
    public static String describeQuest(int q) {
        StringBuffer sb = new StringBuffer(questName(q)).append('\n').append(questText[q * 4 + 3]);
        if (getQuestType(q) == 1) {
            sb.append("\nĐã có: ").append(getItemStat(targetItem(q), COUNT, false)).append('/')
                    .append(targetCount(q));
        }
        if (getQuestStatus(q) == 3) {
            sb.append("\nĐã xong, hãy về báo lại.");
        }
        return sb.toString();
    }

    public static String[] getStageNotes(int n) {
        return pages(stageNotes[n]);
    }

    /** The pages of a text, split at its line breaks. */
    private static String[] pages(String text) {
        // Every piece counts, empty ones too: "a\n\nb" gives three pages, a trailing break adds an
        // empty last page, and "" gives one empty page.
        Vector v = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf('\n', start)) >= 0) {
            v.addElement(text.substring(start, end));
            start = end + 1;
        }
        v.addElement(text.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
