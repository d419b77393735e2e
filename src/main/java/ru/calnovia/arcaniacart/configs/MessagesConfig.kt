/*
 * Holds every user-facing message template as a tree of serializable data classes, grouped into
 * cart, config-reload and command-error sections. The companion supplies a built-in instance, and
 * Cart.Constants lists the placeholder names that the templates embed in angle brackets. No
 * property has a default value, so decoding with kotlinx.serialization fails unless every key of
 * the tree is present.
 */
package ru.calnovia.arcaniacart.configs

import kotlinx.serialization.Serializable

@Serializable
data class MessagesConfig(
    val cart: Cart,
    val configs: Configs,
    val commands: Commands
) {
    companion object {
        /**
         * Built once, when the companion is initialised. Its strings use angle-bracket
         * placeholders such as <total-orders>, and the suggestion entry also wraps its line in
         * click and hover tags.
         */
        private val Default = MessagesConfig(
            cart = Cart(
                base = Cart.Base(
                    title = "\nКорзина товаров (<total-orders> товаров) (стр. <cart-page> из <cart-total-pages>):\n",
                    empty = "Ваша корзина пуста",
                    undelivered = "У Вас в корзине есть купленные товары (<total-orders>). Не забудьте их забрать!",
                    new = "Вам пришёл новый товар (<order-title>). Не забудьте забрать его из корзины!",
                    pages = Cart.Base.Pages(
                        empty = "На этой странице ничего нет"
                    ),
                    suggestions = Cart.Base.Suggestions(
                        entry = "\n<click:suggest_command:'/cart give <item-position>'><hover:show_text:'ЛКМ - получить товар'><item-position>. <order-title> (x<order-count>)"
                    )
                ),
                item = Cart.Item(
                    received = "Товар успешно получен!",
                    retrieveFailed = "Не удалось получить товар.",
                    create = "Товар успешно отправлен.",
                    createFailed = "Не удалось добавить заказ",
                    notFound = "Не удалось найти товар."
                ),
                slot = Cart.Slot(
                    insufficient = "В Вашем инвентаре недостаточно слотов. Необходимо: <slots-required>"
                )
            ),
            configs = Configs(
                reload = Configs.Reload(
                    success = "Конфиг успешно перезагружен",
                    failed = "Не удалось перезагрузить конфиг",
                    unknown = "Неизвестное имя конфига",
                )
            ),
            commands = Commands(
                error = Commands.Error(
                    onlyPlayer = "",
                    invalidTime = "",
                    waitToExecute = "",
                    executionFailed = "",
                )
            )
        )

        /**
         * Each read returns the same instance held in Default. All properties are vals, so a
         * variant has to be derived with copy rather than by changing this one.
         */
        val default: MessagesConfig
            get() = Default
    }

    @Serializable
    data class Cart(
        val base: Base,
        val item: Item,
        val slot: Slot
    ) {
        /**
         * Not serializable and holds no state, so it adds nothing to the serialized form. Names
         * are stored without brackets: PAGE, "cart-page", corresponds to the <cart-page> tag in
         * the default Base.title.
         */
        object Constants {
            const val PAGE = "cart-page"
            const val TOTAL_PAGES = "cart-total-pages"
            const val ITEM_POSITION = "item-position"
            const val ORDER_TITLE = "order-title"
            const val ORDER_COUNT = "order-count"
            const val TOTAL_ORDERS = "total-orders"
            const val SLOTS_REQUIRED = "slots-required"
        }

        @Serializable
        data class Base(
            val title: String,
            val empty: String,
            val undelivered: String,
            val new: String,
            val pages: Pages,
            val suggestions: Suggestions
        ) {
            @Serializable
            data class Pages(
                val empty: String
            )

            /**
             * The default entry begins with a newline and uses <item-position> twice, once inside
             * the suggested /cart give command and once as the visible item number.
             */
            @Serializable
            data class Suggestions(
                val entry: String
            )
        }

        /**
         * Pairs actions with their failure texts: received with retrieveFailed, and create with
         * createFailed.
         */
        @Serializable
        data class Item(
            val received: String,
            val retrieveFailed: String,
            val create: String,
            val createFailed: String,
            val notFound: String
        )

        /**
         * In the default, insufficient carries the <slots-required> tag, which matches
         * Constants.SLOTS_REQUIRED.
         */
        @Serializable
        data class Slot(
            val insufficient: String
        )
    }

    @Serializable
    data class Configs(
        val reload: Reload
    ) {
        @Serializable
        data class Reload(
            val success: String,
            val failed: String,
            val unknown: String
        )
    }

    @Serializable
    data class Commands(
        val error: Error
    ) {
        @Serializable
        data class Error(
            val onlyPlayer: String,
            val invalidTime: String,
            val waitToExecute: String,
            val executionFailed: String
        )
    }
}
