/*
 * Starts the game on its own thread and waits on the real clock, without stepping frames. It walks
 * screens 44, 3, 1, 0 and 2 to the main menu, turning sound on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest
{
	@Test
	public void languageSoundQuestionLogosAndTitleLeadToTheMainMenu() throws Exception
	{
		Phone.start();
		Phone.waitFor(44);
		assertArrayEquals(new String[] { "Русский" }, MenuScreen.items);
		Phone.press(Phone.SELECT);

		Phone.waitFor(3);
		assertArrayEquals(new String[] { "Нет", "Да" }, MenuScreen.items);
		// Choosing the second item, Да, makes saveData[0] 1, so the main menu shows sound on.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SELECT);

		Phone.waitFor(1);
		assertEquals(1, GameContext.saveData[0]);
		Phone.press(Phone.SELECT);
		Phone.waitFor(0);
		Phone.press(Phone.SELECT);
		Phone.waitFor(2);
		Phone.press(Phone.SELECT);

		Phone.waitFor(4);
		assertArrayEquals(new String[] { "Играть", "Ваш краб", "Рекорды", "Помощь", "Звук: вкл", "Выход" }, MenuScreen.items);
		assertEquals("Главное меню", GameContext.getString(12));
	}
}
