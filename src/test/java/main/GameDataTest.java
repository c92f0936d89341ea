/*
 * Checks GameData's rules for shop, levels, skills, upgrades, crafting, quests and menu lists on a
 * fresh new game, each test taking the same steps a GameScreen menu takes and asserting the tables
 * and counters after them. Before each test, loadResources(true) resets the state. The helper
 * row() finds an id's position in the menu that was built last. The helper count() reads how many
 * of an item are held.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ResourceLoader;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/** The rules of GameData, each used as GameScreen uses it, on the tables of a new game. */
public class GameDataTest {

    @Before
    public void newGame() throws Exception {
        // A new game's tables and hero, as GameScreen.loadResources(true) sets them.
        Phone.start();
        // Found with getDeclaredMethod and opened with setAccessible, so the call works whatever
        // access the method has.
        Method load = GameScreen.class.getDeclaredMethod("loadResources", new Class[] {boolean.class});
        load.setAccessible(true);
        load.invoke(Phone.game(), new Object[] {Boolean.TRUE});
    }

    /**
     * Returns the index of the first menu entry holding id, or -1 when none does; the shop test
     * uses the -1 to prove an item left the sell list.
     */
    private static int row(int id) {
        for (int i = 0; i < GameData.menuIds.length; i++) {
            if (GameData.menuIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stat column 6 read with false is the held count; read with true, as the upgrade test does,
     * it is the item's upgrade level.
     */
    private static int count(int id) {
        return GameData.getItemStat(id, 6, false);
    }

    @Test
    public void tablesHoldEveryIdTheCodeNames() {
        // There are 57 items, and the inventory holds 15 ints for each of them, the same length as
        // the table in /res2.bin; each of the 29 quests has 8 data values and 4 text entries.
        assertEquals(57, GameData.itemNames.length);
        assertEquals(57, GameData.itemDescriptions.length);
        assertEquals(57 * 15, GameData.inventory.length);
        assertEquals(ResourceLoader.loadIntTable("/res2.bin").length, GameData.inventory.length);
        assertEquals(29 * 8, GameData.questData.length);
        assertEquals(29 * 4, GameData.questText.length);
        assertTrue(GameData.stageNotes.length >= 18);
        assertEquals(2, GameData.getStageNotes(11).length);
    }

    @Test
    public void shopArithmetic() {
        GameData.gold = 1000;
        GameData.buildCategoryMenu(13);
        // Since row(18) finds id 18, potion is 18 itself.
        int potion = GameData.menuIds[row(18)];
        int price = GameData.getItemStat(potion, 8, false);
        assertEquals(String.valueOf(price), GameData.menuDetails[row(18)]);
        // Buy 4, as updateNpcMenu does.
        GameData.addItem(potion, 4);
        GameData.gold -= price * 4;
        // Buying 4 gives 7, so a new game holds 3 of item 18.
        assertEquals(7, count(18));
        assertEquals(1000 - 4 * price, GameData.gold);
        // Sell all 7 at a quarter of the price: the item leaves the sell list.
        GameData.clearMenus();
        GameData.buildCategoryMenu(14);
        assertEquals("x7", GameData.menuDetails[row(18)]);
        GameData.addItem(18, -7);
        // The quarter price is divided before it is multiplied: at a price of 50 a unit sells for
        // 12, and seven sell for 84.
        GameData.addGold(price / 4 * 7);
        assertEquals(1000 - 4 * price + price / 4 * 7, GameData.gold);
        GameData.buildCategoryMenu(14);
        assertEquals(-1, row(18));
        // Using a potion gives health back up to the maximum only.
        GameData.health = 1;
        GameData.useItem(19);
        assertEquals(1, count(19));
        GameData.health = 1;
        GameData.addItem(53, 1);
        GameData.useItem(53);
        // The test reads getAttack() as the maximum health, so a potion from 1 health stops there.
        assertEquals(GameData.getAttack(), GameData.health);
        // Row id -1 marks an empty entry; the test only requires that using it does not throw.
        GameData.useItem(-1);
    }

    @Test
    public void levelUp() {
        int maxHp = GameData.getAttack();
        int need = GameData.getExpForNextLevel();
        GameData.addExperience(need - 1);
        assertEquals(1, GameData.level);
        // The level is reached exactly at getExpForNextLevel() and not one point before; the
        // experience then starts again at 0, and the player gets 3 stat points.
        GameData.addExperience(1);
        assertEquals(2, GameData.level);
        assertEquals(0, GameData.experience);
        assertEquals(3, GameData.statPoints);
        assertTrue(GameData.getAttack() > maxHp);
        // Points put into health raise its maximum; equipment adds its bonuses.
        GameData.statAllocations[0] += 1;
        // maxHp was read at level 1, so the 30 over it is the gain from the new level and from one
        // point in slot 0 together.
        assertEquals(maxHp + 20 + 10, GameData.getAttack());
        int dodge = GameData.getDodge();
        GameData.equipSlots[4] = -1;
        // A new game wears item 10 in slot 4, and emptying the slot with -1 takes away its dodge,
        // which is stat column 3.
        assertEquals(dodge - GameData.getItemStat(10, 3, false), GameData.getDodge());
    }

    @Test
    public void skillLimits() {
        GameData.gold = 100000;
        GameData.buildSkillTrainingMenu();
        assertEquals(4, GameData.menuIds.length);
        int skill = 3;
        // As updateSkillMenu's state 2: gold and player level both needed.
        assertTrue(GameData.level < GameData.skillLevelRequired(skill));
        GameData.level = 40;
        while (GameData.skillLevels[skill] < GameData.maxSkillLevels[skill]) {
            int cost = GameData.skillUpgradeCost(skill);
            assertTrue(GameData.gold >= cost && GameData.level >= GameData.skillLevelRequired(skill));
            GameData.gold -= cost;
            GameData.upgradeSkill(skill);
        }
        // One more upgrade at the maximum leaves the skill level where it is.
        GameData.upgradeSkill(skill);
        assertEquals(GameData.maxSkillLevels[skill], GameData.skillLevels[skill]);
        assertTrue(GameData.describeSkill(skill, true).indexOf("tối đa") >= 0);
    }

    @Test
    public void itemUpgradeAndItsFailure() {
        GameData.buildCategoryMenu(9);
        int staff = GameData.menuIds[row(0)];
        // row(0) makes staff item 0, and a new game holds it at upgrade level 0.
        assertEquals(0, GameData.getItemStat(staff, 6, true));
        GameData.gold = 1000;
        GameData.addItem(33, 1);
        GameData.addItem(34, 1);
        // As updateNpcItemMenu's state 11.
        assertTrue(GameData.gold >= GameData.getUpgradeCost(staff) && GameData.hasItem(33) && GameData.hasItem(34));
        GameData.gold -= GameData.getUpgradeCost(staff);
        GameData.removeItem(33, 1);
        GameData.removeItem(34, 1);
        // At level 0 the roll is asserted to succeed.
        assertTrue(GameData.rollUpgrade(staff));
        GameData.upgradeItem(staff);
        // The upgrade cost 200 gold, and parts 33 and 34 are both used up.
        assertEquals(800, GameData.gold);
        assertFalse(GameData.hasItem(33));
        assertEquals(1, GameData.getItemStat(staff, 6, true));
        assertEquals(1, count(0));
        // Level 1 gives the staff 24 in stat column 1.
        assertEquals(24, GameData.getItemStat(staff, 1, true));
        // At level 5 a roll fails about half the time; a failure takes a level away.
        for (int i = 1; i < 5; i++) {
            GameData.upgradeItem(staff);
        }
        int wins = 0;
        for (int i = 0; i < 200; i++) {
            if (GameData.rollUpgrade(staff)) {
                wins++;
            }
        }
        // At level 5 both outcomes must show in 200 rolls.
        assertTrue(wins > 0 && wins < 200);
        GameData.downgradeItem(staff);
        assertEquals(4, GameData.getItemStat(staff, 6, true));
        for (int i = 0; i < 20; i++) {
            GameData.upgradeItem(staff);
        }
        // Twenty more upgrades from level 4 stop at 10, the highest upgrade level.
        assertEquals(10, GameData.getItemStat(staff, 6, true));
        // An item no longer held loses its upgrades.
        GameData.deleteItem(staff);
        assertEquals(0, GameData.getItemStat(staff, 6, true));
    }

    @Test
    public void crafting() {
        GameData.buildCategoryMenu(15);
        int staff = GameData.menuIds[row(3)];
        // Stat column 7 is the item's recipe id and column 8 its gold cost.
        int recipe = GameData.getItemStat(staff, 7, false);
        assertFalse(GameData.hasRecipeParts(recipe));
        // The recipe asks for 3 of item 27, and none are held yet.
        assertTrue(GameData.describeRecipe(recipe).indexOf(GameData.itemNames[27] + ": 0/3") >= 0);
        GameData.addItem(27, 4);
        GameData.addItem(30, 2);
        GameData.gold = 5000;
        // As updateCraft's material step.
        assertTrue(GameData.hasRecipeParts(recipe) && GameData.gold >= GameData.getItemStat(staff, 8, false));
        GameData.addItem(staff, 1);
        GameData.consumeRecipe(recipe);
        GameData.gold -= GameData.getItemStat(staff, 8, false);
        assertEquals(1, count(3));
        assertEquals(1, count(27));
        assertEquals(0, count(30));
        // The recipe used 3 of item 27, leaving 1 of the 4, and both of item 30; the craft cost
        // 1200 of the 5000 gold.
        assertEquals(3800, GameData.gold);
    }

    @Test
    public void questStatusFlowAndRewards() {
        assertEquals(0, GameData.getQuestStatus(0));
        GameData.setQuestStatus(0, 1); // after note 11
        GameData.buildQuestMenu(13);
        // The quest menu begins with a -1 header row, and quest 0 follows it once its status is 1.
        assertEquals(-1, GameData.menuIds[0]);
        assertEquals(0, GameData.menuIds[1]);
        // Taken: a type-2 quest is ready at once.
        assertEquals(2, GameData.getQuestType(0));
        GameData.setQuestStatus(0, 3);
        // Handed in, as in GameScreen.3.
        GameData.setQuestStatus(0, 4);
        GameData.settleQuest(0);
        GameData.addItem(GameData.getRewardItemId(0), GameData.getRewardItemCount(0));
        GameData.addGold(GameData.getRewardGold(0));
        GameData.addExperience(GameData.getRewardExp(0));
        assertEquals(6, count(18));
        // The rewards are counted from a new game's 0 gold and 0 experience.
        assertEquals(100, GameData.gold);
        assertEquals(50, GameData.experience);
        assertTrue(GameData.isMainQuest(0));
        GameData.activeQuest = GameData.getNextQuest(0);
        GameData.setQuestStatus(GameData.activeQuest, 1);
        GameData.shiftQuestTarget(GameData.activeQuest);
        GameData.setQuestStatus(GameData.getSideQuest(GameData.activeQuest), 1);
        assertEquals(1, GameData.activeQuest);
        // After quest 0 comes quest 1, whose side quest 4 is offered along with it.
        assertEquals(1, GameData.getQuestStatus(4));
        assertTrue(GameData.getQuestDialogue(1).length > 0);
        // A type-1 quest counts the items the player gathers.
        assertEquals(1, GameData.getQuestType(16));
        GameData.setQuestStatus(16, 2);
        GameData.updateQuestState();
        assertEquals(2, GameData.getQuestStatus(16));
        GameData.addItem(45, 4);
        // Quest 16 asks for 5 of item 45: holding 4 shows 4/5, and reaching 6 sets its status to
        // 3; settling it takes the 5 and leaves 1.
        assertTrue(GameData.describeQuest(16).indexOf("4/5") >= 0);
        GameData.addItem(45, 2);
        assertEquals(3, GameData.getQuestStatus(16));
        GameData.settleQuest(16);
        assertEquals(1, count(45));
        // Offered by the main story, it counts only what is found from then on.
        GameData.addItem(47, 2);
        // The 2 already held do not count after shiftQuestTarget: quest 24 becomes ready only at
        // the third new one, and settling takes those 3.
        GameData.shiftQuestTarget(24);
        GameData.setQuestStatus(24, 2);
        GameData.addItem(47, 2);
        assertEquals(2, GameData.getQuestStatus(24));
        GameData.addItem(47, 1);
        assertEquals(3, GameData.getQuestStatus(24));
        GameData.settleQuest(24);
        assertEquals(2, count(47));
        // The last story quest opens nothing more.
        assertFalse(GameData.isMainQuest(28));
        // getNextQuest returns 0 after the last quest.
        assertEquals(0, GameData.getNextQuest(28));
    }

    @Test
    public void listBuilding() {
        GameData.buildCategoryMenu(11);
        assertEquals(1, GameData.menuIds.length);
        assertTrue(GameData.menuIds[0] < 0);
        // Category 11 is empty in a new game, so it shows one negative placeholder id with an
        // empty description.
        assertEquals("", GameData.describeItem(GameData.menuIds[0], false));
        GameData.buildCategoryMenu(5);
        assertEquals(0, GameData.menuIds[0]);
        // Category 5 begins with item 0 and ends with a -1 row.
        assertEquals(-1, GameData.menuIds[GameData.menuIds.length - 1]);
        GameData.buildCategoryMenu(6);
        assertEquals(11, GameData.menuIds[0]);
        GameData.buildCategoryMenu(10);
        assertEquals(GameData.menuIds.length, GameData.menuDetails.length);
        assertEquals(GameData.itemNames[18], GameData.menuLabels[row(18)]);
        GameData.buildCategoryMenu(12);
        // The parts list of category 12 includes the upgrade parts 33 and 34.
        assertTrue(row(33) >= 0 && row(34) >= 0);
        GameData.buildQuestMenu(17);
        assertEquals(2, GameData.menuIds.length);
        // NPC 17's menu holds a header and one quest that is still at status 0.
        assertEquals(0, GameData.getQuestStatus(GameData.menuIds[1]));
        GameData.buildActiveQuestMenu();
        assertTrue(GameData.menuIds[0] < 0);
        GameData.setQuestStatus(4, 2);
        GameData.buildActiveQuestMenu();
        // The active list shows only its placeholder until quest 4 reaches status 2.
        assertEquals(4, GameData.menuIds[0]);
        GameData.buildLearnedSkillMenu();
        assertEquals(4, GameData.menuIds.length);
        GameData.clearMenus();
        // clearMenus sets menuIds to null.
        assertEquals(null, GameData.menuIds);
    }
}
